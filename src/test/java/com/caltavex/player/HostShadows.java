/*
 * Contains shadows that make Robolectric's Activity and Context behave more like Android for the
 * station screens. ManagedDialogs sends the four managed-dialog calls directly to the real
 * Activity code, going around ShadowActivity's own handling of them. BoundIntents records each
 * Intent that is passed to bindService in a static list, and AppHost reads that list.
 */
package com.caltavex.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Where Robolectric's own shadows part from Android in ways the station screens meet. Every test
 * uses them (robolectric.properties names them): shadows given to some test classes only leave
 * stale shadows behind in the sandbox the classes share.
 */
final class HostShadows {

    /**
     * Managed dialogs (showDialog, dismissDialog, removeDialog) as Android runs them. Robolectric's
     * ShadowActivity keeps a table of its own, calls onPrepareDialog only when a dialog is first
     * created and leaves the dialogs out of the saved state. Android prepares a dialog each time
     * it shows it, dismisses the dialogs with their activity and shows the ones that were showing
     * again in the recreated activity; the screens rely on that (track info asked for twice, a
     * track-info dialog kept across a rotation). The calls go back to Activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void showDialog(int id) {
            // reflector with a @Direct method runs Activity's own showDialog and skips the shadow.
            // Without it, the call would come back to this same override and recurse.
            reflector(RealActivity.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(RealActivity.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(RealActivity.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(RealActivity.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Robolectric lists the intent of a bindService among the started services; Android only
     * binds. The intents bound are noted here, so AppHost does not start a service with them.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BoundIntents extends ShadowContextImpl {
        /**
         * The list is static, so it keeps every bound intent across all the contexts in the
         * sandbox, and nothing here ever clears it.
         */
        static final List<Intent> bound = new ArrayList<Intent>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            bound.add(intent);
            // The intent is recorded before the binding, and then the normal binding and
            // connection still go ahead unchanged.
            return super.bindService(intent, connection, flags);
        }
    }
}
