8sok=1
4彩石全接住了,1000,false
O26,true
