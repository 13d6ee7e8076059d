import com.siemens.mp.color_game.Sprite;

public class Player {
   private Runner game;
   public Sprite sprite;   // Player sprite
   /**
    * Positions and speeds are fixed-point with 8 fractional bits; 256 units make one pixel.
    */
   public int posX, posY;  // Player position
   /**
    * Shared by all instances; records the last position passed to setPosition.
    */
   public static int originX, originY;
   public int restX, restY;        // Position, kept once the part lands after a crash
   public int speedX, speedY;  // Player's speed
   public boolean active;  // Whether the player is active
   public LineWalker standingOn; // walker we are standing on
   public int hitType;  // Type for found tile
   public int groundY;  // Target Y value (found tile)
   public int layerIndex;   // Found map layer
   
   public Player(Runner game)
   {
       this.game = game;
   }

   public void setPosition(int x,int y,int layer)
   {
       originX = x;
       posX = x;
       originY = y;
       posY = y;
       layerIndex = layer;
   }
   
   /**
    * Resets the landing state and the sprite frame
    */
   public void reset()
   {
       hitType = 0;
       groundY = 0;
       active = true;
       standingOn = null;
       sprite.setFrame(0);
   }
   
   /**
    * Returns the tile under the player in the current layer, or 0
    */
   public int getTileAt(byte[][] mapLayers)
   {
      if (layerIndex == -1)
         return 0;
      // Pixel x divided by 4 and made even: map rows store (tile, y) byte pairs per 4-pixel
      // column.
      final int col = (posX >> 10) & 0xfffe;
      if (col < mapLayers[layerIndex].length)
         return mapLayers[layerIndex][col];
      return 0;
   }
   
   public int getTileColumn()
   {
        return (posX >> 8) & 0xfff8;
   }
   
   public void updateLayer(byte[][] mapLayers,LineWalker[] walkers)
   {
        layerIndex = findSupport(posX, posY, mapLayers, walkers);
   }
   
   /**
    * @return -1 if no support found, otherwise layer index
    */
   public int findSupport(int currentX, int currentY,
                            byte mapLayers[][],LineWalker[] walkers)
   {
      final int mx = currentX >> 8;
      final int my = currentY >> 8;
      // Same pair index as getTileAt; mo is the pixel offset 0 to 7 within the tile.
      final int mc = (mx >> 2) & 0xfffe;
      final int mo = mx & 0x7;

      int resLayer = -1;
      // 300 is the "no ground" height, so minDist starts as the drop to it.
      int minDist = 300 - my;
      groundY = 300;
      standingOn = null;
      for (int i=mapLayers.length;(--i)>=0;) {
          if (mc < mapLayers[i].length) {
              
              final byte tile = mapLayers[i][mc];
              if ((tile == 12) || (tile == 0))
                  // tiles 0 and 12 cannot be landed on
                  continue ;
              
              final int found = getLandingY(tile,mapLayers[i][mc + 1] & 0xFF,mo);
              final int dist = found - my;
              // Surfaces up to 13 pixels above still count, scored as 13, so a slightly sunk
              // player snaps up rather than missing ground.
              if (dist >= -13) {
                  
                  final int w = dist < 0 ? 13 : dist;
                  if (w < minDist) {
                      resLayer = i;
                      minDist = w;
                      groundY = found;
                      hitType = tile;
                  }
              }
          }
      }

      // now check for walkers we could stand on
      for (int i=walkers.length; (--i)>=0;) {
          // Only active walkers are standable, across their travel span
          // from getLeft.
          if ((walkers[i].active)
            && (mx >= walkers[i].getLeft())
            && (mx <= walkers[i].getLeft() + walkers[i].travel)) {
              
              final int npcY = walkers[i].currentY;
              final int dist = npcY - my;
              if ((dist >= -2) && (dist < minDist)) {
                  standingOn = walkers[i];
                  minDist = dist;
                  groundY = npcY;
                  hitType = 0;
              }
          }
      }
      
      // return index of map in which we are about to land
      // -1 if there is no tile to land on
      return resLayer;
   }

   /**
    * Returns the surface y at offset mo within a tile; slopes subtract a fraction of mo, e.g. tile
    * 3 with mo 6 gives tileY - 3.
    */
   public static int getLandingY(int tile,int tileY,int mo)
   {
      switch (tile) {
         case 0:
         case 12:
         	return 300;
         case 1:
         	return tileY;
         case 2:
         	return tileY - (mo >> 2);
         case 3:
         	return tileY - (mo >> 1);
         case 4:
           return tileY - mo + 7;
         case 5:
         	return tileY - (mo << 1) + 13;
         case 6:
         	return tileY - (14 - (mo << 1)) + 13;
         case 7:
         	return tileY - (7 - mo) + 7;
         case 8:
         	return tileY - (3 - (mo >> 1));
         case 9:
         	return tileY - (1 - (mo >> 2));
         case 10:
         case 11:
         	return tileY + 8;
         case 13:
         	return tileY + 2;
         case 15:
         case 20:
         	return tileY + 3;
         case 16:
        case 21:
        	return tileY + 40;
         case 17:
        case 22:
        return tileY + 45;
         case 18:
        case 23:
        	return tileY + 48;
         case 25:
        	return tileY + 53;
      }
      return tileY;
   }
   

   /**
    * Moves the player one step and lands it on groundY.
    * Returns true when the player landed.
    */
   public boolean updateMotion()
   {
      final int playerRow = groundY << 8;
      posY += speedY;
      posX += speedX;
      speedY += 100;
      
      // 76800 is 300 pixels in fixed point, below which nothing can be landed on.
      if (posY > 76800) {
          return false;
      }
      
      if (posY <= playerRow) {
          if (sprite.getFrame() != 0)
              sprite.setFrame(0);
          return false;
      }
      
      // Each landing bleeds 32 units of horizontal speed toward zero without passing it.
      final int speedlimit = 32;
      if (speedX > 0) {
          speedX -= speedlimit;
          if (speedX < 0)
              speedX = 0;
      }
      else if (speedX < 0) {
          speedX += speedlimit;
          if (speedX > 0)
              speedX = 0;
      }
      
      posY = playerRow;
      // Bounce: speed is cut by 400 and reversed, e.g. falling at 1000 leaves the ground at -600.
      speedY -= 400;
      speedY = -speedY;
      
      // Tile 13 without a walker underneath animates while sliding and shows frame 3 at rest.
      if (hitType == 13 && standingOn == null) {
          if (speedX != 0) {
              updateFrame();
          }
          else if (sprite.getFrame() != 3) {
              sprite.setFrame(3);
          }
      }
      else if (sprite.getFrame() != 0) {
          sprite.setFrame(0);
      }
      return true;
   }

   /* moves the player without landing checks, clamping posY to maxFall */
   public void applyGravity(final int maxFall)
   {
        posY += speedY;
        posX += speedX;
        speedY += 100;
         
        if (speedX > 0) {
            // Friction is a sixteenth of speed but at least 32; only rightward motion is slowed.
            int slow = speedX >> 4;
            if (slow < 32)
                slow = 32;
            speedX -= slow;
            if (speedX < 0)
                speedX = 0;
         }
         
         if (posY > maxFall)
         {
             posY = maxFall;
             speedY = 0;
         }
   }
   
   public void updateFrame()
   {
       // Frames 3 and above restart the cycle at frame 1; lower frames move on by one.
       final int pf = sprite.getFrame();
       if (pf >= 3)
          sprite.setFrame(1);
       else
          sprite.setFrame(pf + 1);
   }
}
