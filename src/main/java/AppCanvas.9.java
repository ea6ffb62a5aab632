import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A pseudo-3D racing screen on a 240x320 canvas. updateRace advances the state and renderScene
 * draws it, both through static fields.
 */
public final class AppCanvas extends GameCanvas implements Runnable {
   public static int[] palette;
   public static int frame;
   public static int encodedLength;
   public static final byte[] chunkPLTE = "PLTE".getBytes();
   public static final byte[] chunkTRNS = "tRNS".getBytes();
   public static final byte[] endChunkType = "IEND".getBytes();
   public static final byte[] dataChunkType = "IDAT".getBytes();
   public static int bufferBase;
   public static Image[] sprites = new Image[172];
   public static int lastFontStyle = -1;
   public static int currentKeyState = -1;
   public static Graphics frameGraphics = null;
   public static int gameTicks;
   public static int currentTime;
   public static int speedFactor;
   public static byte[] options;
   public static String[] labels = new String[97];
   public static boolean[] achievements = new boolean[20];
   public static Graphics graphics;
   public static int lapIndex;
   public static int bestScore;
   public static int bonusCount;
   public static int animTimer;
   public static int animIndex;
   public static int animSpeed;
   public static int animLoop;
   public static int animDelay;
   public static int animStep;
   public static int animPhase;
   public static int effectTimer;
   public static int effectIndex;
   public static int effectAlpha;
   public static int cameraTilt;
   public static int cameraHeight;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int curveX;
   public static int curveY;
   public static int carScreenX;
   public static int carScreenY;
   public static int lapState;
   public static int lastBeepTime;
   public static boolean keyLocked;
   public static byte[] buttonData;
   public static int[] curveTable;
   public static int[] offsetTable;
   public static int[] heightTable;
   public static boolean[] sectorDone;
   public static String overlayText;
   public static String helpText;
   public static String creditsText;
   public static int lastPulseTick;
   public static int pathCount;
   public static int pathIndex;
   public static byte choice;
   public static byte phaseState;
   public static boolean hasStarted;
   public static String timeText;
   public static int loadTimer;
   public static int finishClock;
   public static int bonusTime;
   public static int elapsedTime;
   public static String errorText;

   private static void resetState() {
      timeText = "00:00.00";
      animTimer = 0;
      animIndex = 0;
      animLoop = 0;
      animSpeed = 0;
      animDelay = 0;
      animStep = 0;
      curveX = 0;
      curveY = 0;
      cameraTilt = 30;
      cameraHeight = 2000;
      // Same curve as the intro sweep at time 0: 2000 gives 32 + (4000000>>16) = 93. The tilt of
      // 30 matches (-2000)^2>>17 = 30, so the sweep starts without a jump.
      cameraHeight = 32 + (cameraHeight * cameraHeight >> 16);
      cameraOffsetX = -cameraTilt * 240 >> 8;
      cameraOffsetY = -cameraHeight * 320 * 3 >> 9;
      animPhase = 0;
      effectTimer = 0;
      effectIndex = 0;
      effectAlpha = 0;
      overlayText = null;
      helpText = null;
      lapState = 0;
      lastBeepTime = 0;
   }

   private static void updateRace() {
      // Intro camera sweep before the race starts
      if (phaseState == 3) {
         if (currentTime - loadTimer > 2000) {
            phaseState = 4;
            finishClock = currentTime;
         } else {
            // Eases from tilt 30 and height 93 at the start down to tilt 0 and height 32 at 2000,
            // where the next phase takes over.
            cameraTilt = currentTime - loadTimer - 2000;
            cameraTilt = cameraTilt * cameraTilt >> 17;
            cameraHeight = 2000 - (currentTime - loadTimer);
            cameraHeight = 32 + (cameraHeight * cameraHeight >> 16);
            cameraOffsetX = -cameraTilt * 240 >> 8;
            cameraOffsetY = -cameraHeight * 320 * 3 >> 9;
         }
      }

      if (phaseState == 4) {
         updateElapsedTime();
         if (elapsedTime >= 1000) {
            hasStarted = true;
         }

         updatePhysics();
         int trackPos = animTimer - 7168 - 512;
         int seg = trackPos / 1024;
         int prevSeg = seg - 1;
         if (seg < 0) {
            seg = 0;
         }

         if (prevSeg < 0) {
            prevSeg = 0;
         }

         if (seg >= 256) {
            seg = 255;
         }

         if (prevSeg >= 256) {
            prevSeg = 255;
         }

         // Interpolate between the previous and current track segment
         int frac = trackPos % 1024;
         int invFrac = 1024 - frac;
         // The weights add to 1024, so >>10 blends the two segments. frac 256 takes 3/4 of the
         // previous entry and 1/4 of the current one.
         curveX = curveTable[prevSeg] * invFrac + curveTable[seg] * frac >> 10;
         curveY = offsetTable[prevSeg] * invFrac + offsetTable[seg] * frac >> 10;
         seg += 5;
         prevSeg += 5;
         if (seg >= 256) {
            seg = 255;
         }

         if (prevSeg >= 256) {
            prevSeg = 255;
         }

         int slope = heightTable[prevSeg] * invFrac + heightTable[seg] * frac;
         animDelay = -(slope * (animIndex >> 7) >> 18);
         if (animSpeed > 900 || animSpeed < -900) {
            if (!keyLocked) {
               vibrate(300);
               playSoundEffect(14, 1);
               // The slip beep below needs gameTicks - lastBeepTime > 1000, so this pushes the
               // next beep about 2000 ticks away. Vibration and sound fire only on the frame the
               // clamp first engages.
               lastBeepTime = gameTicks + 1000;
            }

            keyLocked = true;
            if (animSpeed < 0) {
               animSpeed = -900;
            } else {
               animSpeed = 900;
            }

            int spin = animSpeed * (nextPositiveRandom() % 4000);
            int spinY = nextPositiveRandom() % 40000 - 30000;
            // carScreenX and carScreenY come from the previous renderScene call.
            spawnParticles(10, carScreenX, carScreenY, spin, spinY);
         } else {
            keyLocked = false;
            int diff;
            if (abs(diff = animDelay - animSpeed) > 256 && gameTicks - lastBeepTime > 1000) {
               lastBeepTime = gameTicks;
               playSoundEffect(15, 1);
            }

            int offX = -diff * (nextPositiveRandom() % 400);
            int offY = animIndex * (nextPositiveRandom() % 400) >> 9;
            spawnParticles(speedFactor * abs(diff) >> 13, carScreenX + (offX >> 11), carScreenY + (offY >> 11), offX, offY);
         }

         int sign = 1;
         if (animSpeed < 0) {
            sign = -1;
         }

         animPhase = 1024 - abs(animSpeed);
         if (animPhase < 0) {
            animPhase = 0;
         }

         // The shift binds looser than the minus, so this is (2^20 - p^2) >> 14, in the range
         // 0..64. For example, speed 512 gives p = 512 and (1048576 - 262144) >> 14 = 48.
         animPhase = 1048576 - animPhase * animPhase >> 14;
         animPhase *= sign;
         effectTimer = animSpeed >> 4;
         // Speed 512 gives 32*32*3>>6 = 48, and the clamp at 900 gives 147.
         effectTimer = effectTimer * effectTimer * 3 >> 6;
         int sign2 = 1;
         if (animDelay < 0) {
            sign2 = -1;
         }

         effectIndex = 1024 - abs(animDelay);
         if (effectIndex < 0) {
            effectIndex = 0;
         }

         effectIndex = 1048576 - effectIndex * effectIndex >> 14;
         effectIndex *= sign2;
         effectAlpha = animDelay >> 4;
         effectAlpha = effectAlpha * effectAlpha * 3 >> 6;
         int bias;
         // animIndex starts at 16384, which gives a bias of 16, and the bias reaches 0 at 32768.
         if ((bias = 32 - (animIndex >> 10)) < 0) {
            bias = 0;
         }

         // This halves the difference each frame. The offsets below are a 1/8 low-pass toward
         // -(value*240>>8), the same target used in resetState.
         cameraTilt = cameraTilt - ((animPhase >> 1) - (slope >> 12)) >> 1;
         cameraHeight = cameraHeight + ((effectTimer >> 1) + bias) >> 1;
         cameraOffsetX = cameraOffsetX * 7 - (cameraTilt * 240 >> 8) >> 3;
         cameraOffsetY = cameraOffsetY * 7 - (cameraHeight * 320 >> 8) >> 3;
         if (trackPos > 198656) {
            int remaining;
            // 65000 ms minus the race time, in steps of 50. A 40000 ms race gives 500, and 65000
            // or more gives 0.
            if ((remaining = 65000 - elapsedTime) <= 0) {
               bonusTime = 0;
            } else {
               bonusTime = remaining / 50;
            }

            errorText = timeText;
            // Times under a minute drop the leading "MM:" of the "MM:SS.hh" text.
            setScrollItem(-elapsedTime, bonusTime, 0, elapsedTime < 60000 ? timeText.substring(3, timeText.length()) : timeText);
            stopAllSounds();
            playSoundEffect(5, 1);
            showResults();
         } else {
            // Every 64 segments forms one checkpoint window, the same period as the banners that
            // renderScene draws at row%64 == 0. Only laps 1 and 2 report a split.
            if (seg % 64 >= 7 && seg % 64 <= 12 && overlayText == null) {
               int lap;
               if ((lap = seg >> 6) > 0 && lap < 3) {
                  playSoundEffect(13, 1);
                  lapState = 1;
                  overlayText = replacePlaceholder(labels[96], new StringBuffer().append(lap).toString(), 1);
                  helpText = new StringBuffer().append(timeText).toString();
                  int savedElapsed = elapsedTime;
                  int diff2;
                  // Compare against the stored checkpoint time and keep the better one
                  if ((diff2 = options[8 + (lap - 1 << 1)] * 1000 + options[8 + ((lap - 1 << 1) + 1)] * 10 - savedElapsed) > 0) {
                     byte savedMin = (byte)(savedElapsed / 1000);
                     byte savedSec = (byte)(savedElapsed / 10 % 100);
                     options[8 + (lap - 1) * 2] = savedMin;
                     options[8 + ((lap - 1) * 2 + 1)] = savedSec;
                     creditsText = "- ";
                  } else {
                     diff2 = -diff2;
                     creditsText = "+ ";
                  }

                  byte deltaMin = (byte)(diff2 / 1000);
                  byte deltaSec = (byte)(diff2 / 10 % 100);
                  if (deltaMin < 10) {
                     creditsText = new StringBuffer().append(creditsText).append('0').toString();
                  }

                  creditsText = new StringBuffer().append(creditsText).append(deltaMin).append(':').toString();
                  if (deltaSec < 10) {
                     creditsText = new StringBuffer().append(creditsText).append('0').toString();
                  }

                  creditsText = new StringBuffer().append(creditsText).append(deltaSec).toString();
                  playSoundEffect(13, 1);
               }
            } else if (lapState == 1 && seg % 64 > 12 && seg % 64 <= 17) {
               if (choice == 1 && pathCount > 1) {
                  lapState = 3;
                  overlayText = null;
                  helpText = null;
               } else {
                  overlayText = creditsText;
                  helpText = null;
                  lapState = 2;
               }
            } else if (lapState == 2 && seg % 64 > 15) {
               lapState = 3;
               overlayText = null;
               helpText = null;
            }
         }
      }
   }

   /**
    * Integrates steering and speed in fixed steps of 20 time units, independent of the frame rate.
    */
   private static void updatePhysics() {
      animStep += speedFactor;
      int input = 0;
      if (isKeyDown(131076)) {
         input -= 20;
      }

      if (isKeyDown(131078)) {
         input += 20;
      }

      // Fixed-step integration, one step per 20 time units
      while (animStep > 0) {
         int accel = (animDelay * 12 >> 3) - animSpeed;
         animLoop += input + (accel >> 4);
         animLoop = animLoop * 990 >> 10;
         animSpeed += animLoop >> 4;
         int diff;
         int sq;
         // sq grows with the squared slip. With no slip, damp is 4080, so the step settles where x
         // = (x+400)*4080/4096, which gives animIndex of about 102000. The floor of 128 limits the
         // loss to at most 31/32 of animIndex per step.
         int damp = 4080 - ((sq = (diff = animDelay - animSpeed) * diff >> 12) + (sq * sq >> 12));
         if (keyLocked) {
            damp = damp * 7 >> 3;
         }

         if (damp < 128) {
            damp = 128;
         }

         animIndex += 400;
         animIndex = animIndex * damp >> 12;
         animTimer += animIndex >> 10;
         animStep -= 20;
      }
   }

   private static void renderScene() {
      int[] spriteIds = new int[]{38, 149, 39, 150, 40};
      // z starts at 62224 - animTimer%1024 and drops 1024 per strip until it is 100 or less, so
      // about 60 strips run. Nearer strips paint over farther ones, and each strip fills the band
      // between its edges and the prev* edges.
      int depth = 10000 + -(animTimer % 1024) + 1024;
      int row = animTimer / 1024;
      int strip = 0;
      int spare1 = 0;
      int spare2 = 0;
      int prevLeftY = 160 + cameraOffsetY;
      int prevRightY = 160 + cameraOffsetY;
      int prevMidY = 160 + cameraOffsetY;
      int prevLeftX = 120 + cameraOffsetX;
      int prevRightX = 120 + cameraOffsetX;
      int prevMidX = 0;
      int prevCurve = 0;
      int[] colors = new int[]{15594486, 14149614, 12376292, 10866387, 16054777, 15792376, 15005430, 14153205, 14015454, 10202034, 8428712, 6918818, 14212059, 11844796, 11516345, 10205625};
      int horizonLine = 100 + (cameraHeight * 320 >> 12) + cameraOffsetY;
      row += 50;
      int z = depth + 51200;
      int camX = (-cameraTilt * 240 >> 9) + (curveX * 240 >> 9) - (cameraOffsetX << 2);

      // Draw road strips from far to near
      do {
         z -= 1024;
         int curveScale = 0;
         int parity = (row + 100) % 2;
         int idx = row;
         if (row < 0) {
            idx = 0;
         }

         if (idx >= 256) {
            idx = 255;
         }

         int dx = curveTable[idx] - curveX;
         int dy = offsetTable[idx] - curveY;
         int shade;
         // This splits distance into 4 shades, clamped to 0..3. parity alternates by row to give
         // stripes, and colorIdx+8 selects the lighter partner.
         if ((shade = (10000 - z + 256 >> 4) * 24 >> 12) < 0) {
            shade = 0;
         }

         if (shade >= 4) {
            shade = 3;
         }

         int slopeL = heightTable[idx] * 320 >> 10;
         int slopeR = -(heightTable[idx] * 320 >> 10);
         if (slopeL < 0) {
            slopeL = 0;
         }

         if (slopeR < 0) {
            slopeR = 0;
         }

         int leftY;
         int rightY;
         int midY;
         int leftX;
         int rightX;
         int midX;
         if (z > 100) {
            // Perspective projection of the strip edges
            curveScale = 31489974 / z * 145 >> 3;
            leftY = 160 + cameraOffsetY + (curveScale * (dy + cameraHeight - slopeL) >> 19);
            rightY = 160 + cameraOffsetY + (curveScale * (dy + cameraHeight - slopeR) >> 19);
            midY = 160 + cameraOffsetY + (curveScale * (dy + cameraHeight + 110) >> 19);
            leftX = 120 + cameraOffsetX + (curveScale * (dx + cameraTilt - 100) >> 19);
            rightX = 120 + cameraOffsetX + (curveScale * (dx + cameraTilt + 100) >> 19);
            midX = 120 + cameraOffsetX + (curveScale * (dx + cameraTilt) >> 19);
         } else {
            // The last strip is pinned to the screen's bottom corners so the nearest band reaches
            // the bottom edge.
            midY = rightY = leftY = 320;
            leftX = 0;
            rightX = 240;
            midX = 120;
         }

         int colorIdx = 4 * parity + shade;
         int lightColor = colors[colorIdx + 8];
         int darkColor = colors[colorIdx];
         // The farthest strip also draws the sky and horizon, so it must be the first one drawn.
         if (strip == 0) {
            drawGradientBar(0, 0, 240, horizonLine, 94922, 6142207, 32);
            graphics.setColor(16777215);
            int fillBottom = leftY;
            if (rightY > leftY) {
               fillBottom = rightY;
            }

            if (fillBottom > 0) {
               graphics.fillRect(0, horizonLine, 240, fillBottom - horizonLine);
            }

            graphics.fillRect(leftX, fillBottom, rightX - leftX, midY - fillBottom);
            int offA;
            // Adding 6553600 keeps the dividend positive, since Java's % takes the dividend's
            // sign; the offset then stays in 0..129. The second layer uses camX*10>>6, so it
            // scrolls 1.25 times as fast as this one.
            for(int sx = -(offA = (camX + 6553600 >> 3) % 130); sx < 240; sx += 130) {
               drawSprite(0, sx, horizonLine, 4 | 32, 0);
            }

            int offB;
            for(int sy = -(offB = (camX * 10 + 6553600 >> 6) % 90); sy < 240; sy += 90) {
               drawSprite(1, sy, horizonLine, 4 | 16, 0);
            }

            // This must use the same position as the drawRing call after the loop.
            drawSprite(32, -27 - (camX >> 3), horizonLine - 80, 2 | 1, 0);
         } else {
            if (row % 64 == 0) {
               int edgeTop = 160 + cameraOffsetY + (curveScale * (dy + cameraHeight - slopeL - 150) >> 19);
               int edgeBot;
               int edgeH = (edgeBot = 160 + cameraOffsetY + (curveScale * (dy + cameraHeight - slopeL - 90) >> 19)) - edgeTop;
               int fogBlend = 0;
               int blendAmt;
               if ((blendAmt = z >> 5) > 220) {
                  blendAmt = 220;
               }

               if (blendAmt < 0) {
                  blendAmt = 0;
               }

               if (row < 136) {
                  fogBlend = 255;
               }

               int fogColor = blendColor(fogBlend, 16777215, blendAmt);
               graphics.setColor(fogColor);
               graphics.fillRect(leftX, edgeTop, rightX - leftX, edgeH);
               if (row >= 136) {
                  int stripW;
                  if ((stripW = edgeH >> 5) < 1) {
                     stripW = 1;
                  }

                  int startX = leftX + stripW;
                  int endX = rightX - stripW;
                  int[] ys = new int[]{edgeTop + stripW, edgeTop + (edgeH >> 1), edgeBot - stripW};
                  int runX = startX;
                  graphics.setColor(16777215);

                  // Checkered banner
                  for(int k = 0; k < 8; ++k) {
                     // k = 7 lands exactly on endX. Cells alternate between the upper and lower
                     // halves to form a checker.
                     int nextX = (k + 1) * endX + (7 - k) * startX >> 3;
                     int band = k % 2;
                     graphics.fillRect(runX, ys[band], nextX - runX, ys[band + 1] - ys[band]);
                     runX = nextX;
                  }
               } else {
                  fogColor = blendColor(153, 16777215, blendAmt);
               }

               graphics.setColor(fogColor);
               int stripW2;
               if ((stripW2 = edgeH >> 3) < 1) {
                  stripW2 = 1;
               }

               graphics.fillRect(leftX - stripW2, edgeTop, stripW2, leftY - edgeTop);
               graphics.fillRect(rightX, edgeTop, stripW2, rightY - edgeTop);
            }

            if (z > 1500) {
               int topA = 160 + cameraOffsetY + (prevCurve * (dy + cameraHeight - slopeL - 120) >> 19);
               int topB = 160 + cameraOffsetY + (prevCurve * (dy + cameraHeight - slopeR - 120) >> 19);
               int gapA = prevLeftY - topA;
               int gapB = prevRightY - topB;
               int spriteA = 4;
               int spriteB = 4;

               // This leaves the lowest index among 0..3 whose sprite is taller than the gap, or 4
               // when none is.
               for(int k = 3; k >= 0; --k) {
                  int spriteH;
                  if ((spriteH = getSpriteHeight(spriteIds[k])) > gapA) {
                     spriteA = k;
                  }

                  if (spriteH > gapB) {
                     spriteB = k;
                  }
               }

               int wobX;
               // This is derived from table values and the row, so each row keeps the same offset
               // every frame. wobbleX ranges 300..900 and wobbleY ranges 300..1812.
               int wobbleX = (wobX = abs(curveTable[idx] * idx + idx) % 7) * wobX * 10 + wobX * 40 + 300;
               int wobY;
               int wobbleY = (wobY = abs(offsetTable[idx] * idx + idx) % 13) * wobY * 8 + wobY * 30 + 300;
               int spriteXA = 120 + cameraOffsetX + (curveScale * (dx + cameraTilt - wobbleX) >> 19);
               int spriteXB = 120 + cameraOffsetX + (curveScale * (dx + cameraTilt + wobbleY) >> 19);
               // The clip hides the bottom of the roadside sprite below this strip's edge.
               setClip(0, 0, 240, leftY);
               drawSprite(spriteIds[spriteA], spriteXA, topA, 16 | 1, 0);
               setClip(0, 0, 240, rightY);
               drawSprite(spriteIds[spriteB], spriteXB, topB, 16 | 1, 0);
               setClip(0, 0, 240, 320);
            }

            graphics.setColor(lightColor);
            int clipL = leftX;
            if (leftX < 0) {
               clipL = 0;
            }

            int spanL;
            if ((spanL = prevLeftX - clipL) > 0) {
               graphics.fillRect(clipL, prevLeftY, spanL, prevMidY - prevLeftY);
            }

            graphics.setColor(darkColor);
            int clipTop = prevLeftY;
            if (prevLeftY < 0) {
               clipTop = 0;
            }

            int runH = leftY - clipTop;
            if (prevLeftX < leftX) {
               clipL = prevLeftX;
            }

            if (runH > 0 && clipL > 0) {
               graphics.fillRect(0, clipTop, clipL, runH);
            }

            int clipR = prevRightX;
            if (prevRightX > 239) {
               clipR = 239;
            }

            int spanR;
            if ((spanR = rightX - clipR) > 0) {
               graphics.fillRect(clipR, prevRightY, spanR, prevMidY - prevRightY);
            }

            int farX = rightX;
            if (prevRightX > rightX) {
               farX = prevRightX;
            }

            int w = 240 - farX;
            int clipTopR = prevRightY;
            if (prevRightY < 0) {
               clipTopR = 0;
            }

            int spanR2;
            if ((spanR2 = rightY - clipTopR) > 0 && w > 0) {
               graphics.fillRect(farX, clipTopR, w, spanR2);
            }

            int spanMid;
            if ((spanMid = midY - prevMidY) > 0) {
               graphics.setColor(lightColor);
               graphics.fillRect(leftX, prevMidY, prevMidX - leftX, spanMid);
               graphics.setColor(darkColor);
               graphics.fillRect(prevMidX, prevMidY, rightX - prevMidX, spanMid);
               int xA = prevMidX;
               int xB = prevMidX;
               int xC = midX;
               int yTop = prevMidY;
               int yBot = midY;
               if (xB != xC && strip > 2 && prevMidX != 0 && z > 200) {
                  graphics.setColor(lightColor);
                  if (xC < xB) {
                     graphics.setColor(darkColor);
                  }

                  // DirectGraphics takes ARGB, so the alpha is forced to 0xFF to keep the triangle
                  // opaque.
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(xA, yBot, xC, yBot, xA, yTop, graphics.getColor() & 16777215 | -16777216);
               }
            }

            setClip(prevLeftX, prevLeftY, prevMidX - prevLeftX, prevMidY - prevLeftY);
            drawSprite(123 + colorIdx + 8, prevLeftX, prevMidY, 4 | 32, 0);
            setClip(prevMidX, prevRightY, prevRightX - prevMidX, prevMidY - prevRightY);
            drawSprite(123 + colorIdx, prevRightX, prevMidY, 8 | 32, 0);
            setClip(0, 0, 240, 320);
            if (z > 10 && curveScale != 0) {
               graphics.setColor(darkColor);
               if (leftY < prevLeftY) {
                  graphics.setColor(lightColor);
               }

               if (prevLeftX < leftX) {
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(prevLeftX, leftY, leftX, leftY, prevLeftX, prevLeftY, graphics.getColor() & 16777215 | -16777216);
               } else {
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX, prevLeftY, prevLeftX, prevLeftY, leftX, leftY, graphics.getColor() & 16777215 | -16777216);
               }

               graphics.setColor(darkColor);
               if (rightY < prevRightY) {
                  graphics.setColor(darkColor);
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX, prevRightY, prevRightX, prevRightY, rightX, rightY, graphics.getColor() & 16777215 | -16777216);
               } else if (prevRightX > rightX) {
                  DirectUtils.getDirectGraphics(graphics).fillTriangle(prevRightX, rightY, rightX, rightY, prevRightX, prevRightY, graphics.getColor() & 16777215 | -16777216);
               }
            }
         }

         prevCurve = curveScale;
         prevLeftY = leftY;
         prevRightY = rightY;
         prevMidY = midY;
         prevLeftX = leftX;
         prevRightX = rightX;
         prevMidX = midX;
         row--;
         ++strip;
      } while (z > 100);

      // Speed is rounded to a frame offset, quartered while the clamp is engaged. Beyond 4, frame
      // 118 is used with another transform instead.
      int tilt = animSpeed + 63 >> 7;
      int dir = 0;
      if (keyLocked) {
         tilt >>= 2;
      }

      if (tilt > 0) {
         dir = 4;
      } else {
         tilt = -tilt;
      }

      if (tilt > 4) {
         if (dir == 0) {
            dir = 1;
         } else {
            dir = 6;
         }

         tilt = 0;
      }

      int scale = 71342;
      int hudX = 120 + cameraOffsetX + (scale * (cameraTilt + effectIndex) >> 16);
      int hudY = 160 + cameraOffsetY + (scale * (cameraHeight - effectAlpha + 110) >> 16);
      carScreenX = 120 + cameraOffsetX + (scale * (cameraTilt + animPhase) >> 16);
      carScreenY = 160 + cameraOffsetY + (scale * (cameraHeight - effectTimer + 110) >> 16);
      drawSprite(118 + tilt, carScreenX, carScreenY, 2 | 1, dir);
      // Indicator goes from green through yellow to red as the slip grows
      int slip = abs(animDelay - animSpeed);
      int indicator = 16711680;
      if (slip <= 256) {
         indicator = blendColor(65280, 16776960, slip);
      } else if (slip <= 512) {
         indicator = blendColor(16776960, 16711680, slip - 256);
      }

      graphics.setColor(indicator);
      graphics.fillRect(hudX - 6 + 1, hudY - 6 + 1, 12, 12);
      drawSprite(139, hudX, hudY, 2 | 1, 0);
      updateParticles();
      drawRing(-27 - (camX >> 3), horizonLine - 80);
      if (slip > 256) {
         graphics.setColor(13369344);
         graphics.fillRect(0, 0, 240, 7);
         graphics.fillRect(0, 313, 240, 7);
         graphics.fillRect(0, 7, 7, 306);
         graphics.fillRect(233, 7, 7, 306);
      }

      // At a top speed of about 102000, this gives 249.
      drawTimerBar("00:00.00", animIndex * 5 >> 11);
      if (overlayText != null) {
         drawDialog(overlayText, helpText, 0, 6844560, 13171712);
      }

   }

   private static void loadResources() {
      loadSpriteGroup(6);
      loadSpriteGroup(7);
      // A zero in options[12] marks unset defaults, and all six entries are then filled together.
      if (options[12] == 0) {
         options[12] = 15;
         options[13] = 50;
         options[14] = 25;
         options[15] = 80;
         options[16] = 37;
         options[17] = 70;
      }

      heightTable = new int[64];
      curveTable = new int[32];
      offsetTable = new int[64];
      sectorDone = new boolean[32];
      buttonData = loadChunk(0, 416, 32, (byte[])null);
   }

   private static void startRace() {
      timeText = "00:00.00";
      animPhase = 0;
      animStep = 345;
      int sign = 0;

      int i;
      for(i = 0; i < 32; ++i) {
         // Each run of 8 curve entries shares a randomly chosen bend direction of +1 or -1.
         if (i % 8 == 0) {
            sign = nextPositiveRandom() % 2 * 2 - 1;
         }

         curveTable[i] = buttonData[i] * sign * 8;
         sectorDone[i] = false;
      }

      for(i = 0; i < 64; ++i) {
         int off;
         // off is a triangle wave of period 9 in 0..4, so offsets range from -4096 to 4096.
         if ((off = (i + 4) % 9 - 4) < 0) {
            off = -off;
         }

         offsetTable[i] = (off - 2) * 2048;
         heightTable[i] = nextPositiveRandom() % 4096 + 2048;
      }

      animIndex = 16384;
      animSpeed = 0;
      animLoop = 0;
      cameraTilt = 0;
      cameraHeight = 0;
      animDelay = 0;
      effectIndex = 2;
      effectAlpha = 0;
      keyLocked = false;
      overlayText = null;
      helpText = null;
      cameraOffsetX = 0;
      effectTimer = 0;
      // offsetTable[0] is always -4096, so this is 160 + 40 = 200.
      animTimer = 160 - (offsetTable[0] * 320 >> 15);
   }

   /**
    * After this the tables are null, so updateRace and renderScene must not run until
    * loadResources and startRace run again.
    */
   private static void releaseResources() {
      unloadSpriteGroup(6);
      unloadSpriteGroup(7);
      heightTable = null;
      curveTable = null;
      offsetTable = null;
      sectorDone = null;
      buttonData = null;
   }
}
