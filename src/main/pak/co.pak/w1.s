E
8gq2=1
4狼逃进了山里,1000,false
