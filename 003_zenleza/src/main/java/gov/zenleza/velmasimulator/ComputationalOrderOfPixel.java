package gov.zenleza.velmasimulator;

/*
 * ComputationalOrderOfPixel.java
 */
public class ComputationalOrderOfPixel
{
 /**
  * Computes and reports computational order of pixels to be used for computing flow accumulation area.
  * Data is stored in class attributes.
  * @param gS
  */
 public static void csid(GlobalState gS)
 {
  // si holds each cell's position in the order, or -1 while the cell is unplaced.
  int[] si = new int[gS.nrow * gS.ncol];
  int[] x = new int[10];
  int[] y = new int[10];
  int sc1, sc2, xo, yo, fcount, scount;
  // sid counts placed cells, and the cells are stored in placing order.
  gS.sid.clear();
  fcount = 0;
  for(int i = 0; i < gS.nrow * gS.ncol; i++)
  {
   si[i] = -1;
   if(gS.fid[i] == 1) fcount = fcount+1;
  }
  // Each sweep places a flagged cell once it has no higher flagged neighbour or all of them are
  // placed, so every cell follows its upslope cells. After 1000 sweeps some cells may remain
  // unplaced.
  for(int j = 0; j < 1000; j++)
  {
   for(int i = 0; i < gS.nrow * gS.ncol; i++)
   {
    if((gS.fid[i] == 1) && (si[i] == -1))
    {
     yo = (int) (i / gS.ncol);
     xo = i - yo * gS.ncol;
     sc1 = 0;
     sc2 = 0;
     for(int k = 1; k <= 8; k++)
     {
      x[k] = xo + gS.tx[k];
      y[k] = yo + gS.ty[k];
      if((x[k] >= 0) && (x[k] < gS.ncol) && 
        (y[k] >= 0) && (y[k] < gS.nrow) &&
        (gS.fid[ y[k] * gS.ncol + x[k]] ==1) && 
        (gS.dem[ y[k] * gS.ncol + x[k]] > gS.dem[ yo * gS.ncol +xo]))
      {
       sc1 = sc1 + 1;
       // Placed positions start at 1, so a value above 0 means placed.
       if(si[ y[k] * gS.ncol + x[k]] > 0) sc2 = sc2 + 1;
      }
     }
     if ( sc1 == 0 )
     {
      gS.sid.add(i);
      si[i] = gS.getSidCount();
     }
     if ( (sc1 == sc2) && ( sc1 > 0 ) )
     {
      gS.sid.add(i);
      si[i] = gS.getSidCount();
     }
    }
   }
   scount = 0;
   for(int i = 0; i < gS.nrow * gS.ncol; i++)
   {
    if(si[i] > 0) scount = scount+1;
   }
   if(scount == fcount) return;
  }
 }
}
