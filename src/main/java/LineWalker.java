/**
 * Moves a point back and forth between (startX,startY) and (endX,endY) with a Bresenham line step
 * per call, waiting at each end. The pause counter and the turning flag start each leg. stepX
 * reports the horizontal move of the last call.
 */
public class LineWalker {
    public int travel;
    private boolean turning;
    private int error;
    private int pauseTimer;
    
    public int startX,startY,endX,endY,currentX,currentY;
    private int targetX,targetY;
    public int width,height,offsetX,offsetY;
    public int stepX;
    public boolean active;
    /**
     * Must run after width and height are set, since the end point comes from them.
     */
    public void reset()
    {
        startX = 0;
        endX = startX + width;
        endY = startY + height;
        currentX = startX;
        currentY = startY;
        targetX = endX;
        targetY = endY;
        turning = false;
        active = false;
        offsetY = 0;
        offsetX = 0;
        pauseTimer = 15;
    }

    /**
     * After arriving, the counter falls from 14, so this is true for the first nine waiting calls
     * (14 down to 6).
     */
    public boolean isPaused()
    {
     return pauseTimer > 5 && pauseTimer != 15;
    }
    
    public int getLeft()
    {
      return offsetX + currentX;
    }
    
    public int getRight()
    {
      return offsetX + travel + width;
    }
    
    
    public void step(int pixels_per_step)
    {
        stepX = 0;
         int stepXY;
         
         // A leg ends only when both coordinates equal an endpoint exactly; the walker then waits
         // 14 calls and turns on the 15th.
         if (currentX == endX && currentY == endY)
         {
             if ((--pauseTimer) > 0)
             {
                 return;
             }
             pauseTimer = 15;
                // we are at the destination. 
                targetX = startX;
                targetY = startY;
                turning = false;
         } else if (currentX == startX && currentY == startY)
         {
             if ((--pauseTimer) > 0)
             {
                 return;
             }
             pauseTimer = 15;
             targetX = endX;
             targetY = endY;
                 turning = false;
                 
         }
         stepX = currentX;
         int halfX,xOff,yOff,halfY;
         if (targetX >= currentX)
         {
             halfX = (targetX - currentX);
             xOff = pixels_per_step;
         } else
         {
             halfX = (currentX - targetX);
             xOff = -pixels_per_step;
         }
         if (targetY >= currentY)
         {
             halfY = (targetY - currentY);
             yOff = pixels_per_step;
         } else
         {
             halfY = (currentY - targetY);
             yOff = -pixels_per_step;
         }
         // The longer remaining axis moves every call, and the shorter one when error reaches 0;
         // error starts once per leg.
         if (halfX >= halfY)
         {
             stepXY = halfY << 1;
             if (!turning)
             {
                 turning = true;
                 error = stepXY - halfX;
             }
             int n = halfX << 1;
             if (error >= 0)
             {
                 currentY += yOff;
                 error -= n;
             }
             error += stepXY;
             currentX += xOff;
         } else
         {
             stepXY = halfX << 1;
             if (!turning)
             {
                 turning = true;
                 error = stepXY - halfY;
             }
             
             int n1 = halfY << 1;
             if (error >= 0)
             {
                 currentX += xOff;
                 error -= n1;
             }
             error += stepXY;
             currentY += yOff;
         }
         // Zero on waiting calls, which return before this.
         stepX = (currentX - stepX); 
    }

    public String toString()
    {
        return "(" + startX + "," + startY + ") to (" + endX + "," + endY + ")"; 
    }
    
}
