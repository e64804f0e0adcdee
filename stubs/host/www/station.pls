[playlist]
NumberOfEntries=1
File1=http://localhost:8181/stream
Title1=Radio Mwangaza
Length1=-1
Version=2
