[playlist]
NumberOfEntries=2
File1=http://localhost:8000/?sid=1
Title1=Stub Radio (main)
Length1=-1
File2=http://localhost:8000/?sid=2
Title2=Stub Radio (backup)
Length2=-1
Version=2
