9R1=2,x
1阿青,一个人走太危险，我跟你去。
d1,true
N1,1,false
4阿青加入了队伍,1000,false
x:
