9gq1=1,x
8gq1=1
4草丛里有个布包,1000,false
O1,true
O23,true
?0,13,12,4
S13,12
x:
