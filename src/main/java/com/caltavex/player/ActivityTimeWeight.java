/*
 * Immutable value holding a component name, a long time and a float weight, with value-based
 * equality, hashing and a debug string. Two instances are equal when their component names are
 * both null or equal, their times match, and their weights have the same float bit pattern;
 * hashCode mixes the same three values, so equal instances hash alike.
 */
package com.caltavex.player;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {
    public final ComponentName componentName;
    public final long time;
    public final float weight;

    public ActivityTimeWeight(ComponentName componentName, long time, float weight) {
        this.componentName = componentName;
        this.time = time;
        this.weight = weight;
    }

    /**
     * The component comes from its flattened string form via ComponentName.unflattenFromString,
     * which returns null for a string it cannot parse, so componentName may be null.
     */
    public ActivityTimeWeight(String flattenedName, long time, float weight) {
        this(ComponentName.unflattenFromString(flattenedName), time, weight);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = true;
        if (this != obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ActivityTimeWeight activityTimeWeight = (ActivityTimeWeight) obj;
            if (this.componentName == null) {
                if (activityTimeWeight.componentName != null) {
                    return false;
                }
            } else if (!this.componentName.equals(activityTimeWeight.componentName)) {
                return false;
            }
            if (this.time != activityTimeWeight.time) {
                return false;
            }
            // Comparing raw bits rather than using == makes NaN equal to NaN and keeps 0.0f apart
            // from -0.0f, which matches hashCode.
            if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(activityTimeWeight.weight)) {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Starts from the name hash plus 31, then multiplies by 31 and adds the folded time and
        // the weight bits. For example, a null name, time 0 and weight 0.0f give ((0 + 31) * 31 +
        // 0) * 31 + 0 = 29791.
        return ((((((this.componentName == null ? 0 : this.componentName.hashCode()) + 31) * 31) + ((int) (this.time ^ (this.time >>> 32)))) * 31) + Float.floatToIntBits(this.weight));
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append("; activity:").append(this.componentName);
        stringBuilder.append("; time:").append(this.time);
        // new BigDecimal(float) widens the value to double and prints its exact binary value, so
        // 0.1f shows as 0.100000001490116119384765625.
        stringBuilder.append("; weight:").append(new BigDecimal(this.weight));
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
