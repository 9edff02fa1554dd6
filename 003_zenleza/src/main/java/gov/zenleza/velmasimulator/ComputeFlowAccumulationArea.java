/*
 * Computes per-cell flow accumulation on the row-major DEM grid held in GlobalState, or loads it
 * from an ASCII grid. Each higher neighbor passes its accumulation downhill, split among its own
 * lower neighbors in proportion to cl times slope, so flow can divide among several cells. cfacc
 * repeats sweeps until no pending cell is left, while cfaccNew makes one pass in the order stored
 * in sid, where a cell comes after its higher neighbors. Both record min and max of facc and of
 * log(30 × facc) in GlobalState.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AscGrid;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * ComputeFlowAccumulationArea.java
 */
public class ComputeFlowAccumulationArea
{
 /**
  * Computes and reports Flow Accumulation.
  * @param gS
  */
 public static void cfacc(GlobalState gS)
 {
  // Per-cell state: -1 waits to be computed and 1 is finished; a pending cell draws only from
  // finished higher neighbors.
  int[] flag = new int[gS.nrow * gS.ncol];
  int[] ax = new int[10];
  int[] ay = new int[10];
  int[] x = new int[10];
  int[] y = new int[10];
  int xo, yo, fc1, fc2, allcount, ak;
  float aw;
  List<Integer> pixels = delineationPixels(gS);
  for(int i = 0; i < gS.nrow * gS.ncol; i++)
  {
   flag[i] = -1;
   gS.facc[i] = 1.0f;
   if(gS.fid[i] <= 0)
   {
    // Cells with fid 0 or below start finished with facc 1, so they act as ready sources.
    flag[i] = 1;
    gS.facc[i] = 1.0f;
   }
  }
  // Watershed cells from delineationPixels are set back to pending even when fid marked them
  // finished.
  for(int i = 0; i < pixels.size(); i++) flag[pixels.get(i)] = -1;
  gS.minFacc = 1.0f;
  gS.maxFacc = 1.0f;
  gS.minLogFacc = (float)Math.log(30.);
  gS.maxLogFacc = (float)Math.log(30.);
  // At most 1000 sweeps; a sweep finishes any pending cell whose higher neighbors all finished
  // earlier in this or a previous sweep.
  for(int fi = 0; fi < 1000; fi++)
  {
   allcount = 0;
   // Border rows and columns are skipped so every neighbor index stays on the grid.
   for (int i = 1; i < gS.nrow-1; i++)
   {
    for (int j = 1; j < gS.ncol-1; j++)
    {
     yo=i;
     xo=j;
     fc1 = 0;
     fc2 = 0;
     if(flag[ yo * gS.ncol + xo] == -1)
     {
      allcount = allcount +1;
      for (int k = 1; k <= 8; k++)
      {
       x[k] = xo + gS.tx[k];
       y[k] = yo + gS.ty[k];
       if (gS.dem[y[k] * gS.ncol + x[k]] > gS.dem[yo * gS.ncol + xo] ) 
       {
        fc1 = fc1+1;
        if ( flag[y[k] * gS.ncol + x[k]] == 1) fc2 = fc2+1;
       }
      }
      // No higher neighbor means the cell receives nothing and keeps 1.
      if (fc1 == 0)
      {
       gS.facc[yo * gS.ncol + xo] = 1.0f;
       flag[yo * gS.ncol + xo] = 1;
      } else if ((fc1 > 0) && (fc1 == fc2)) {
       for (int k = 1; k <= 8; k++)
       {
        x[k] = xo + gS.tx[k];
        y[k] = yo + gS.ty[k];
        aw = 0.0f;
        if (gS.dem[ y[k] * gS.ncol + x[k]] > gS.dem[yo * gS.ncol + xo]) 
        {
         // aw is the neighbor's total outgoing weight, the sum of cl × drop / dd over its interior
         // lower neighbors. Example: weights 3 and 1 give aw 4, so a neighbor with facc 10 passes
         // 7.5 to the cell weighted 3.
         for (ak = 1; ak <= 8; ak++)
         {
          ax[ak] = x[k] + gS.tx[ak];
          ay[ak] = y[k] + gS.ty[ak];
          if ((ax[ak] >= 1) && (ax[ak] < gS.ncol - 1) && (ay[ak] >= 1) && (ay[ak] < gS.nrow - 1) && 
            (gS.dem[ y[k] * gS.ncol + x[k]] > gS.dem[ay[ak] * gS.ncol + ax[ak]])) 
          {
           aw = aw + gS.cl[ak] * (float)Math.pow((gS.dem[ y[k] * gS.ncol + x[k]] - gS.dem[ay[ak] * gS.ncol + ax[ak]])/gS.dd[ak], 1);
          }
         }
         if (aw > 0) 
         {
          gS.facc[yo * gS.ncol + xo ] = gS.facc[yo * gS.ncol + xo] + gS.facc[y[k] * gS.ncol + x[k]] * gS.cl[k] *
                                         (float)Math.pow((gS.dem[ y[k] * gS.ncol + x[k]] - gS.dem[yo * gS.ncol + xo])/gS.dd[k], 1) / aw;
          float faccVal = gS.facc[yo * gS.ncol + xo];
          if(faccVal < gS.minFacc) gS.minFacc = faccVal;
          if (faccVal > gS.maxFacc)  gS.maxFacc = faccVal;
          float logVal = (float)Math.log(30.0f * gS.facc[yo * gS.ncol + xo]);
          if(logVal < gS.minLogFacc) gS.minLogFacc = logVal;
          if (logVal > gS.maxLogFacc)  gS.maxLogFacc = logVal;
         }
        }
       }
       flag[yo * gS.ncol + xo] = 1;
      }
     }
    }
   }
   // A sweep that finds no pending interior cell ends the loop; otherwise only the 1000-sweep
   // limit stops it.
   if (allcount == 0) return;
  }
 }
 /**
  * Computes and reports Flow Accumulation.
  * @param gS
  */
 public static void cfaccNew(GlobalState gS)
 {
  gS.minFacc = Float.MAX_VALUE;
  gS.maxFacc = Float.MIN_VALUE;
  gS.minLogFacc = (float)Math.log(30.);
  gS.maxLogFacc = (float)Math.log(30.);
  // getSidCount() ordered cells stand at one-based positions 1..getSidCount()
  for (int i = 1; i <= gS.getSidCount(); i++)
  {
   int iCell = gS.getSidValueAt(i);
   // Cells in sid are marked -1 and all others -2; a -2 cell neither gives flow nor counts toward
   // aw.
   gS.facc[iCell] = -1.0f;
  }
  for (int i = 0; i < gS.ncol * gS.nrow; i++)
  {
   if(gS.facc[i] != -1.0f) gS.facc[i] = -2.0f;
  }
  for(int i = 1; i <= gS.getSidCount(); i++)
  {
   // Each cell starts at 1 for its own area; its higher neighbors in sid were placed earlier, so
   // they already hold their final value here.
   float facc = 1;
   int yo = (int)(gS.getSidValueAt(i) / gS.ncol);
   int xo = gS.getSidValueAt(i)-yo * gS.ncol;
   for(int k = 1; k <= 8; k++)
   {
    int x = xo + gS.tx[k];
    int y = yo + gS.ty[k];
    if(x < 0 || x >= gS.ncol || y < 0 || y >= gS.nrow) continue;
    float aw = 0;
    if(gS.dem[ y * gS.ncol + x] > gS.dem[yo * gS.ncol + xo])
    {
     for(int ak = 1; ak <= 8; ak++)
     {
      int ax = x + gS.tx[ak];
      int ay = y + gS.ty[ak];
      if((ax >= 1) && (ax < gS.ncol-1) && (ay >= 1) && (ay < gS.nrow-1) && 
        (gS.facc[ay * gS.ncol + ax] != -2.0f) && 
        (gS.dem[ y * gS.ncol + x] > gS.dem[ay * gS.ncol + ax]))
      {
       aw = aw + gS.cl[ak] * (float)((gS.dem[ y * gS.ncol + x] - gS.dem[ay * gS.ncol + ax]) / gS.dd[ak]);
      }
     }
     if (aw > 0 && gS.facc[y * gS.ncol + x] != -2.0f)
     {
      facc = facc + gS.facc[y * gS.ncol + x] * gS.cl[k] * (float)((gS.dem[ y * gS.ncol + x] - gS.dem[yo * gS.ncol + xo]) / gS.dd[k]) / aw;
      // Extremes are updated only when a contribution is added, so a cell that receives none never
      // reaches min or max.
      if(facc < gS.minFacc) gS.minFacc = facc;
      if (facc > gS.maxFacc) gS.maxFacc = facc;
      float logVal = (float)Math.log(30.0f * facc);
      if(logVal < gS.minLogFacc) gS.minLogFacc = logVal;
      if (logVal > gS.maxLogFacc)  gS.maxLogFacc = logVal;
     }
    }
   }
   gS.facc[gS.getSidValueAt(i)] = facc;
  }
 }
 /**
  * Computes delineation pixels, that is, all pixels that flow to outlet
  * @param gS
  */
 public static List<Integer> delineationPixels(GlobalState gS)
 {
  // Breadth-first walk upstream from the outlet: a neighbor is queued only when its fdir step
  // lands on the dequeued cell, so the list holds the outlet and every cell whose direction chain
  // reaches it.
  int iOutlet = gS.dependencyData.GetContainingOutlet();
  List<Integer> watershed = new ArrayList<>();
  Queue<Integer> toProcess = new LinkedList<>();
  toProcess.add(iOutlet);
  while (!toProcess.isEmpty()) 
  {
   int iCell = toProcess.remove();
   watershed.add(iCell);
   int yCell = (iCell)/gS.ncol;
   int xCell = iCell - yCell*gS.ncol;
   for (int k = 1; k <= 8; k++)
   {
    int xAdjacent = xCell + gS.tx[k];
    int yAdjacent = yCell + gS.ty[k];
    if (xAdjacent >=0 &&
        xAdjacent < gS.ncol &&
        yAdjacent >=0 &&
        yAdjacent < gS.nrow) 
    {
     int iAdjacent = yAdjacent*gS.ncol + xAdjacent;
     int dir = gS.fdir[iAdjacent];
     // A direction of 0 or below (-1, or a no-data code from a file) means the cell has no
     // outflow and is skipped.
     if (dir > 0)
     {
      int x2 = xAdjacent + gS.tx[dir];
      int y2 = yAdjacent + gS.ty[dir];
      int fdirCell = y2*gS.ncol + x2;
      if (fdirCell == iCell) 
      {
       toProcess.add(iAdjacent);
      }
     }
    }
   }
  }
  return watershed;
 }
 /**
  * Loads flow accumulation area data. Data is stored in class attributes.
  * @param flowAccumulationFile a file that contains flow accumulation data
  * @param gS
  * @throws Exception
  */
 public static void Load(File flowAccumulationFile, GlobalState gS) throws Exception
 {
  AscGrid facc = new AscGrid();
  facc.load(flowAccumulationFile);
  for(int i = 0; i < facc.getCellCount(); i++)
  {
   // Values are copied in the grid's cell order, which must match the row-major layout of facc and
   // fit its length.
   gS.facc[i] = (float)facc.getValueAt(i);
  }
 }
}
