package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AscGrid;

import java.io.File;

/**
 * ComputeFlowDirection.java
 */
public class ComputeFlowDirection
{
 /**
  * Computes and reports Flow Direction. Data is stored in class attributes.
  * @param gS
  */
 public static void cfdir(GlobalState gS)
 {
  int[] x = new int[10];
  int[] y = new int[10];
  for(int i = 0; i < gS.nrow * gS.ncol; i++)
  {
   // Every cell starts at 0, and border cells keep that value because the loops below skip them.
   gS.fdir[i] = 0;
  }
  for(int i = 1; i < gS.nrow-1; i++)
  {
   for(int j = 1; j < gS.ncol-1; j++)
   {
    int xo = j;
    int yo = i;

    // Steepest descent picks the largest drop divided by dd[k]. On ties the first k is kept.
    double smax = -99999;
    int ftmp = -1;
    for(int k = 1; k <= 8; k++)
    {
     x[k] = xo + gS.tx[k];
     y[k] = yo + gS.ty[k];
     double stmp = (gS.dem[yo * gS.ncol + xo] - gS.dem[y[k] * gS.ncol + x[k]])/gS.dd[k];
     if(stmp > smax)
     {
      smax = stmp;
      ftmp = k;
     }
    }
    // A cell with no downhill neighbour (a pit or a flat) keeps fdir 0 and is dropped from the
    // flow id.
    if (smax > 0.) gS.fdir[yo * gS.ncol + xo] = ftmp;
    else
    {
     gS.fid[yo * gS.ncol + xo] = 0;
    }
   }
  }
 }
 /**
  * Loads flow direction data and flow id data. Data is stored in class attributes.
  * @param flowDirectionFile A file that contains flow direction data
  * @param gS
  * @throws Exception
  */
 public static void Load(File flowDirectionFile, GlobalState gS) throws Exception
 {
  AscGrid fd = new AscGrid();
  fd.load(flowDirectionFile);
  for(int i = 0; i < fd.getCellCount(); i++)
  {
   gS.fdir[i] = (int)fd.getValueAt(i);
   
   // Only positive directions mark a cell in the flow id. Values of zero or below set fid to 0.
   if (fd.getValueAt(i) > 0.0)
   {
    gS.fid[i] = 1;
   } else {
    gS.fid[i] = 0;
   }
   
  }
 }
}
