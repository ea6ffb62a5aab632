import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class AppCanvas extends GameCanvas implements Runnable {
	public static int[] palette;
	public static int frame;
	public static int encodedLength;
	public final static byte[] pngPlteTag = "PLTE".getBytes();
	public final static byte[] pngTrns = "tRNS".getBytes();
	public final static byte[] pngIendTag = "IEND".getBytes();
	public final static byte[] pngIdatTag = "IDAT".getBytes();
	public static int lastSpeed;
	public static Image[] sprites = new Image[172];
	public static boolean[] keyStates;
	public static Font fontSmall = Font.getFont(64, 1, 8);
	public static int lastFontStyle = -1;
	public static int currentKeyState = -1;
	public static int cameraY2;
	public static int frameCounter;
	public static int gameTime;
	public static int speed;
	public static byte[] options;
	public static byte defaultSlot;
	public static String[] labels = new String[97];
	public static boolean[] achievements = new boolean[20];
	public static int keyQueueSize = 0;
	public static Graphics graphics;
	public static int lapIndex;
	public static int bonusCount;
	public static short[] sineTable;
	public static int animTimer;
	public static int trackPos;
	public static int velocity;
	public static int lateral;
	public static int sway;
	public static int animStep;
	public static int animPhase;
	public static int effectTimer;
	public static int effectIndex;
	public static int effectAlpha;
	public static int cameraTilt;
	public static int cameraOffsetY;
	public static int curveX;
	public static int curveY;
	public static int carScreenX;
	public static int carScreenY;
	public static int lapState;
	public static byte displayMode;
	public static boolean offRoad;
	public static boolean isDone;
	public static boolean dragActive;
	public static byte[] buttonData;
	public static byte[] iconData;
	public static byte[] fillTable;
	public static byte[] barOffsets;
	public static int[] curveTable;
	public static int[] offsetTable;
	public static int[] heightTable;
	public static AppCanvas.RecordEntry[] pathNodes;
	public static int pathIndex;
	public static byte choice;
	public static byte phaseState;
	public static byte raceState;
	public static boolean hasStarted;
	public static String timeText;
	public static byte difficulty;
	public static int loadTimer;
	public static int finishClock;
	public static int loadTotal;
	public static int exitDelay;
	public static int exitCount;
	public static int exitIndex;
	public static String errorText;
	public static int errorCode;
	public static int errorTimer;
	public static int errorCount;
	public static boolean hasSaved;
	private static void unloadTrack() {
		unloadSpriteGroup(4);
		buttonData = null;
		curveTable = null;
		offsetTable = null;
		iconData = null;
		fillTable = null;
		barOffsets = null;
	}

	private static void resetRace(boolean isStart) {
		// On a first start without a save, the level and best distance are cleared.
		if(isStart && (!hasSaved || pathIndex==0 && difficulty==-1)) {
			difficulty=0;
			pathNodes[pathIndex].level=0;
			effectAlpha=0;
		}

		dragActive=true;
		animStep=0;
		effectIndex=0;
		errorCount=0;
		animTimer=0;
		trackPos=0;
		errorCode=1<<13;
		errorTimer=offsetTable[1];
		velocity=1;
		animPhase=0;
		effectTimer=0;
		sway=offsetTable[lateral+1];
		raceState=1;
		offRoad=false;
		isDone =false;
		// This is the same tilt formula as in updateRace, which is used for the first column.
		exitDelay=curveTable[0]*45;
		exitCount=0;
		exitIndex=0;
		timeText="00.00m";
		raceState=1;
		loadTotal=2896;
		finishClock=gameTime;
	}

	private static void updateRace() {
		boolean hasControl=false;
		// Steering and fire only work after 1500 ms in state 6. handleRaceKey and drawScene use
		// the same delay.
		if(raceState==6 && gameTime-loadTimer>1500) hasControl=true;
		if(phaseState==3) {
			phaseState=4;
			hasStarted =true;
			loadTimer=gameTime;
			raceState=2;
			playSoundEffect(19, 1);
		}
		if(phaseState !=4) return;
		int inputAccel=0;
		int inputBrake=0;
		int steerInput=0;
		// While dragActive the gauge rises by 48 per pass. Once it hits 3760 it falls by 96 until
		// it floors at 784 and rises again.
		if(raceState==4) inputAccel=dragActive?48:-96;
		if(raceState==5) inputAccel=-16;
		if(raceState>=3 && raceState<6) inputBrake=384;
		if(raceState==2) {
			int preTime=gameTime-loadTimer;
			if(preTime>=1000) {
				preTime=1000;
				raceState=3;
			}
			// Ramps linearly from 0 to 16384 over 1000 ms; at 500 ms it is 8192.
			animTimer=preTime*16384/1000;
		}

		if(raceState==9) {
			// Decays linearly from loadTotal to 0 over 3000 ms.
			animTimer=loadTotal-(gameTime-loadTimer)*loadTotal/3000;
			if(animTimer<=0) {
				animTimer=0;
				raceState=10;
				loadTimer=gameTime;
			}
		}

		if(raceState==6 && hasControl) {
			if(isKeyDown(131076) || isKeyDown(131072)) {
				steerInput=-32;
				if(exitIndex>0) exitIndex=0;
			} else {
				if(isKeyDown(131078) || isKeyDown(131074)) {
					steerInput=32;
					if(exitIndex<0) exitIndex=0;
				} else {
					// With no key held, the push keeps the current direction of exitIndex. Zero
					// counts as positive.
					steerInput=exitIndex<0?-32:32;
				}
			}
			if(offRoad) {
				inputAccel=-160;
				exitCount=8192;
				steerInput=128;
			} else {
				inputAccel=-13;
			}
		}
		errorCount+=speed;
		// advance the simulation in fixed steps of 20 time units
		while(errorCount>0) {
			// errorCode holds the column index above bit 13. At animTimer 16384 each pass adds 64,
			// so one column takes 128 passes.
			int speedStep=animTimer>>8;
			errorCode+=speedStep;
			velocity= (errorCode>>13);
			if(velocity>=buttonData.length) velocity=buttonData.length-1;
			int speedX=curveTable[buttonData[velocity]];
			// Passing the lip column starts the airborne phase. beginCrash sets raceState 6, so
			// this fires once.
			if(velocity==lateral+1 && raceState!=6) {
				if(raceState<5) animStep=784;
				beginCrash();
				inputAccel=-13;
			}

			int drop=speedStep*speedX>>13;
			trackPos-=drop;
			sway-=drop;
			animTimer+=inputBrake;
			if(animTimer>180000) animTimer=180000;

			animStep+=inputAccel;
			if(raceState<6 && animStep<784) animStep=784;
			if(raceState==4) {
				if(animStep>3760) {
					animStep=3760;
					dragActive=false;
				} else {
					if(animStep<784) {
						animStep=784;
						dragActive=true;
					}
				}
			}

			if(raceState==6) {
				if(hasControl) {
					exitDelay+=exitCount;
					exitCount+=exitIndex;
					exitIndex+=steerInput;
					// This damps by 980/1024 per pass, so 4096 becomes 3920.
					exitIndex=(exitIndex*980)>>10;
					// exitDelay is an angle in 13-bit fixed point (>>13 gives degrees). The clamp
					// keeps it between 300 and 390 degrees. The landing window is 316 to 350,
					// which is 333 ± 17 degrees.
					if(exitDelay>3194880) exitDelay=3194880;
					else if(exitDelay<2457600) exitDelay=2457600;
					if(exitCount>8192) exitCount=8192;
					else if(exitCount<-8192) exitCount=-8192;
					if(exitIndex>4096) exitIndex=4096;
					else if(exitIndex<-4096) exitIndex=-4096;
					if(!offRoad) {
						if(exitDelay<2588672 || exitDelay>2867200) {
							animPhase+=64;
							animStep-=13;
						}
						// The penalty grows with distance from 333 degrees, one unit per two
						// degrees: 10 degrees off gives 81920>>14 = 5.
						animStep-=abs(exitDelay-2727936)>>14;
					} else {
						animStep-=160;
						animPhase+=64;
					}
				}

				errorTimer-=animStep;
				if(velocity>=lateral) {
					// This is the slope height at the current column plus the fraction of the next
					// drop. Reaching it ends the airborne phase: state 8 if offRoad was set in the
					// window, state 7 otherwise.
					int wallY=offsetTable[velocity]+((errorCode%8192)*curveTable[buttonData[velocity]]>>13);
					if(errorTimer>=wallY) {
						if(offRoad) {
							playSoundEffect(19, 1);
							raceState=8;
							vibrate(70);
						} else {
							playSoundEffect(14, 1);
							offRoad=false;
							raceState=7;
							vibrate(300);
						}

						loadTimer=gameTime;
						resetKeys();
					}
				}
			}
			// Whatever is left (zero or below) carries into the next frame. For example, with
			// speed 50 from 0 there are three passes (50, 30, 10), leaving -10.
			errorCount-=20;
		}

		// isDone makes the end of the run capture loadTotal only once.
		if(velocity==buttonData.length-1 && raceState>6 && !isDone) {
			raceState=9;
			isDone =true;
			loadTotal=animTimer;
			loadTimer=gameTime;
		}

		if(raceState==6) {
			// Until control is given, the angle is held at 333 degrees.
			if(!hasControl) exitDelay=2727936;
			// 256 units per column past the lip. Ten columns give 2560, shown as "25.60".
			effectTimer=(errorCode-(lateral<<13))*256>>13;
			timeText=formatDistance(effectTimer);
		} else {
			if(raceState<6) effectIndex=animStep;
			int targetTilt=0;
			if(velocity!=lateral) targetTilt=curveTable[buttonData[velocity]]*45;
			exitDelay=targetTilt;
			if(velocity<lateral || raceState>6) {
				int endIndex=velocity+1;
				if(endIndex>=buttonData.length) endIndex=buttonData.length-1;
				// The tilt is interpolated toward the next column by the fraction in the low 13
				// bits of errorCode.
				int tiltDelta=(errorCode&8191)*(curveTable[buttonData[endIndex]]-curveTable[buttonData[velocity]])*45>>13;
				exitDelay+=tiltDelta;
			}

			errorTimer=offsetTable[velocity]+((errorCode%8192)*curveTable[buttonData[velocity]]>>13);
		}

		if(raceState==9) {
			animTimer=loadTotal-(gameTime-loadTimer)*loadTotal/3000;
			if(animTimer<=0) {
				animTimer=0;
				raceState=10;
				// Backdating by 3000 satisfies the 1000 ms wait below in this same call. The
				// branch at 148 instead waits a full second.
				loadTimer=gameTime-3000;
			}
		}

		if(raceState==10 && gameTime-loadTimer>=1000) {
			stopAllSounds();
			playSoundEffect(5, 1);
			// This equals effectTimer/80, so 8000 gives 100.
			int score=effectTimer*320/25600;
			// A longer distance and less wobble (animPhase) raise the tilt. The result is kept
			// within 0..20.
			cameraTilt=20-animPhase/3000-(12000-effectTimer)/1000;
			if(cameraTilt>20) cameraTilt=20;
			if(!offRoad) cameraTilt-=8+nextPositiveRandom()%6;
			if(cameraTilt<0) cameraTilt=0;
			// The + binds tighter than >>, so this is (score + cameraTilt*5) >> 1. For example,
			// score 100 and tilt 10 give 75.
			score=score+cameraTilt*5>>1;
			boolean hasPenalty=false;
			if(cameraTilt==20 || nextPositiveRandom()%1000<=100) hasPenalty=true;
			// the five marks differ by this spread and are then shuffled
			int spread=1-(hasPenalty?1:0);
			barOffsets[0]=(byte)(cameraTilt+spread);
			barOffsets[1]=(byte)(cameraTilt-spread);
			barOffsets[2]=(byte)cameraTilt;
			barOffsets[3]=(byte)(cameraTilt+spread);
			barOffsets[4]=(byte)(cameraTilt-spread);
			for(int i=0; i<5; i++) {
				int j=nextPositiveRandom()%5;
				byte temp=barOffsets[i];
				barOffsets[i]=barOffsets[j];
				barOffsets[j]=temp;
			}

			if(effectTimer>effectAlpha) effectAlpha=effectTimer;
			pathNodes[pathIndex].level+=score;
			String[] params={(new StringBuffer()).append(pathNodes[pathIndex].level).toString(),formatDistance(effectAlpha)};
			errorText=replaceAllPlaceholders(labels[52], params);
			if(difficulty==1) setScrollItem(pathNodes[pathIndex].level, pathNodes[pathIndex].level, effectAlpha, errorText);
			difficulty++;
			if(choice==1) writeRecord("pwgcontinue", serializeRecords());
			loadTimer=gameTime;
			raceState=11;
		}
	}

	private static void beginCrash() {
		errorTimer=offsetTable[velocity]+((errorCode%8192)*curveTable[buttonData[velocity]]>>13);
		effectIndex=animStep;
		raceState=6;
		loadTimer=gameTime;
		exitDelay=2727936;
		exitCount=0;
		exitIndex=(nextPositiveRandom()%1000>500)?32:-32;
		playSoundEffect(20, 1);
		vibrate(70);
	}

	private static void drawScene() {
		int elapsed = gameTime - loadTimer;
		int[] hbar={184,200,216,246};
		int[] hbar2={80,80,80,80};
		int[] ythings = new int[13];
		ythings[3]=1;
		ythings[4]=1;
		ythings[5]=1;
		ythings[6]=1;
		ythings[10]=1;
		ythings[11]=1;
		ythings[12]=1;
		int offY=0;
		if(raceState==9) offY=(gameTime-loadTimer)*80/3000;
		if(raceState>=10) offY=80;
		int totalDrop=offsetTable[offsetTable.length-1];
		// The horizon moves from hbar to hbar2 as errorTimer goes from 0 to totalDrop; halfway
		// gives 184 - 52 = 132. totalDrop must be nonzero.
		int y2 = offY+hbar[0] + (errorTimer*(hbar2[0]-hbar[0]))/totalDrop;
		int skyHeight=480;
		drawGradientBar(0, y2-skyHeight, 120*2, skyHeight, 94922, 6142207, 32);
		graphics.setColor(16777215);
		graphics.fillRect(0, y2, 240, 320-y2);
		// Parallax: the far layer moves 4 pixels per column, and the hill layers move 8, 12 and
		// 16.
		int scrollX=-errorCode*4>>13;
		int ringY=(y2>>1)-120;
		drawSprite(32, 240+scrollX+240, ringY, 3, 0);
		for(int x=scrollX%130-130; x<240; x+=130) drawSprite(0, x, y2, 12*3, 0);
		for(int k=0; k<3; k++) {
			int cw=getSpriteWidth(38+k)<<1;
			int scroll=-(8+k*4)*errorCode>>13;
			for(int x=scroll%cw-cw; x<240+(cw>>1); x+=cw) drawSprite(38+k, x, offY+hbar[k+1]+(errorTimer*(hbar2[k+1]-hbar[k+1]))/totalDrop, 8*2+1, 0);
		}

		// track columns are 48 pixels wide
		int pixelScroll=-(errorCode-8192)*48>>13;
		// errorCode 3*8192 gives pixelScroll -96, segIdx 2 and x 0. Java's % keeps the sign, so x
		// stays within -47..0.
		int segIdx=pixelScroll/-48;
		int x=pixelScroll%48;
		if(segIdx>=buttonData.length) segIdx=buttonData.length-1;
		int nextIdx=segIdx+1;
		if(nextIdx>=buttonData.length) nextIdx=buttonData.length-1;
		int y=160+offY-((curveTable[buttonData[segIdx]]*48)>>13)+(curveTable[buttonData[nextIdx]]*x>>13);
		int dy=0;
		if(raceState==6) {
			dy=(offsetTable[velocity]+(((errorCode%8192))*curveTable[buttonData[velocity]]>>13)-errorTimer)>>15;
			y+=dy;
		}

		int dx=(((buttonData.length<<13)-errorCode)*48>>13);
		if(dx<0) dx%=16*8;
		int imX;
		boolean imXCat=false;
		if((imX=(sway+16384+4096)*48>>13)>320) imX=320;
		while(x<240 && y<320) {
			byte tile = buttonData[segIdx];
			int segDrop=((curveTable[tile]*48)>>13);
			if(segIdx>lateral && segIdx<buttonData.length-1 && (segIdx&1)==0) drawSprite(40, x+12*2+1, y+getSpriteHeight(tile+39*2), 33, 0);
			if(segIdx<lateral) {
				int imY=y+segDrop;
				if((segIdx&1)==0) {
					graphics.setColor(4674147);
					graphics.fillRect(x, imY, 12*4, imX-imY);
				}

				if(imX<320) {
					graphics.setColor(0xFF<<16|0xff<<8|0xff);
					graphics.fillRect(x, imX, 12*4, 320-imX);
				}
			} else if(segIdx>=lateral && segIdx<buttonData.length) {
				graphics.setColor(0xFF<<16|0xff<<8|0xff);
				int fillY=y+getSpriteHeight(78+tile);
				graphics.fillRect(x, fillY, 12*4, 320-fillY);
			}
			drawSprite(78+tile, x, y, 20, 0);
			if(segIdx==0) drawSprite(107, x, y, 20, 0);
			if(segIdx>lateral+10 && tile>=5*2-1 && tile<=6*2-1) {
				drawSprite(101+(tile-9)*2, x, y, 33, 0);
				drawSprite(100+(tile-9)*2, x-(16*3), y+48+24, 33, 0);
			}

			if(segIdx>=buttonData.length-1 && !imXCat) {
				for(; dx<240; dx+=16*8) {
					drawSprite(2, dx, y, 12*3, 0);
					int flagSprite=(raceState>6 && offRoad && effectTimer>80000)?4:3;
					drawSprite(flagSprite, dx, y-24, 12*3, 0);
					drawSprite(flagSprite, dx+(16*8), y-24, 12*3+4, 0);
				}

				imXCat=true;
			}

			x += 48;
			y += segDrop;
			segIdx++;
			// Past the end, the last column is repeated.
			if(segIdx==buttonData.length) segIdx=buttonData.length-1;
		}

		int imgTry=91;
		int flipMode=0;
		if(raceState<5||raceState>6) imgTry=imgTry+ythings[buttonData[velocity]];
		if(raceState==5) imgTry=94;
		if(raceState==6) {
			if(offRoad) imgTry=99;
			else if(exitDelay>2867200) imgTry=95;
			else if(exitDelay<2588672) imgTry=93;
			else imgTry=94;
		}

		if(raceState==7) {
			imgTry=97;
			flipMode=(frameCounter>>2)&3;
			if(flipMode==1) flipMode=1;
			else if(flipMode==2) flipMode=2;
			else if(flipMode==3) flipMode=3;
		}

		if(raceState==8) imgTry=buttonData[velocity]>=10?96:98;
		if(raceState>=9) imgTry=97-(offRoad?1:0);
		int carX,carY;
		if(raceState==1) {
			carX=0;
			carY=112;
		} else if(raceState==2) {
			carX=(gameTime-loadTimer)*48/1000;
			carY=112+((carX*curveTable[0])>>13);
		} else {
			carX=12*4+(dy<<1);
			carY=160+offY-dy;
		}

		if(raceState!=6) carY+=velocity<=lateral?3*6:3*12;
		// iconData and fillTable hold an (x, y) pair for each sprite from 91 upward.
		int imTry2=(imgTry-91)<<1;
		int im2X=iconData[imTry2];
		int im2Y=iconData[imTry2+1];
		if(velocity>lateral+1 && raceState>=6) drawSprite(106, carX-(dy<<1), offY+160+(dy<<1)+36, 40, 0);
		int im3U=exitDelay>>13;
		int im3V=0;
		if(raceState==6 && !offRoad) im3V=abs((exitDelay-2727936)>>14);
		im3U=im3U-im3V;
		// sineTable takes whole degrees and is scaled by 1<<14. +90 gives the cosine and +180 the
		// opposite side. 34 and 48 are the near and far lengths.
		int lcx=carX+fillTable[imTry2]+((sineTable[(im3U+180+90)%360]*34)>>14);
		int lcy=carY+fillTable[imTry2+1]+((sineTable[(im3U+180)%360]*34)>>14);
		int lfx=carX+fillTable[imTry2]+((sineTable[(im3U+90)%360]*48)>>14);
		int lfy=carY+fillTable[imTry2+1]+((sineTable[im3U%360]*48)>>14);
		graphics.setColor(0);
		if(imgTry!=97) {
			drawThickLine(lcx, lcy, lfx, lfy);
			drawThickLine(lcx, lcy+1, lfx, lfy+1);
		}

		drawSprite(imgTry, carX+im2X, carY+im2Y, 36, flipMode);
		im3U=im3U+im3V;
		if(imgTry!=97) {
			lcx=carX+((sineTable[(im3U+180+90)%360]*34)>>14);
			lcy=carY+((sineTable[(im3U+180)%360]*34)>>14);
			lfx=carX+((sineTable[(im3U+90)%360]*48)>>14);
			lfy=carY+((sineTable[im3U%360]*48)>>14);
			drawThickLine(lcx, lcy, lfx, lfy);
			drawThickLine(lcx, lcy+1, lfx, lfy+1);
		}

		if(raceState==7) {
			spawnParticles(3-1, carX, carY, -(nextPositiveRandom()%40000), -(nextPositiveRandom()%40000));
			updateParticles();
		}

		drawRing(240+scrollX+240, ringY);
		if(raceState==6 && elapsed>1500 && elapsed<3000) {
			drawSprite(116, carX+im2X-12, carY+im2Y, 12*3+4, 0);
			drawSprite(117, carX+im2X+52+12, carY+im2Y, 12*3, 0);
		}

		if(raceState>=3 && raceState<6 && buttonData[velocity]>=3 ||raceState==6 && elapsed<1500) {
			if(raceState!=6) drawSprite(115, raceState==3?72:190, 122, 12*3, 0);
			drawSprite(113, 93, 122, 12*3, 0);
			// 3760 - 784 = 2976, so a full gauge at animStep 3760 is 95 pixels wide.
			drawClippedSprite(114, 93, 122, 12*3, ((effectIndex-784)*95)/2976, (8*3)+5, 0, 0);
		}

		if(raceState==6 && !offRoad && (exitDelay<=2588672 || exitDelay>=2867200)) {
			graphics.setColor(13369344);
			graphics.fillRect(0, 0, 240, 7);
			graphics.fillRect(0, 320-7, 240, 7);
			graphics.fillRect(0, 7, 7, 320-14);
			graphics.fillRect(240-7, 7, 7, 320-14);
		}

		if(raceState>=6) {
			drawTimerBar("000.00m", -1);
			if(raceState==6 && !offRoad) {
				if(animStep<0) {
					int goodness=offsetTable[velocity]+((errorCode%8192)*curveTable[buttonData[velocity]]>>13)-errorTimer;
					if(goodness<359939 && exitDelay>2588672 && exitDelay<2867200) drawSprite(115, carX, carY+3*3, 20, 0);
				}
			}
		}

		if(raceState==11) {
			int speedModifier=(gameTime-loadTimer)/500;
			// One mark appears every 500 ms, up to five.
			if(speedModifier>5 || phaseState==10 || phaseState==11) {
				speedModifier=5;
				if(phaseState!=11 && phaseState!=10) collectBonus();
			}

			String s="00.0";
			int w=4*10+measureText(s);
			int boxX=240-3-w;
			int boxY=32;
			for(int i=0; i<speedModifier; i++) {
				String s2="";
				// Single-digit marks are padded with '*'.
				if(barOffsets[i]<10) s2=(new StringBuffer()).append(s2).append('*').toString();
				s2=(new StringBuffer()).append(s2).append(barOffsets[i]).toString();
				s2=(new StringBuffer()).append(s2).append(".0").toString();
				graphics.setColor(0);
				graphics.fillRect(boxX, boxY, w, 5*4);
				drawSprite(108+i, boxX+1, boxY+1, 20, 0);
				drawText(s2, boxX+28+6, boxY+1+3*3, 6);
				boxY+=5*2+17;
			}

			return;
		}
	}

	private static void handleRaceKey(int k) {
		boolean firePressed=matchesKey(k,131083);
		if(raceState==3 && buttonData[velocity]>=3 && firePressed) {
			raceState=4;
			animStep=784;
			return;
		}

		if(raceState==4 && firePressed) {
			raceState=5;
			loadTimer=gameTime;
			resetKeys();
			return;
		}

		if(raceState==6 && gameTime-loadTimer>1500 && firePressed) {
			if(exitDelay>=2588672 && exitDelay<=2867200) {
				offRoad=true;
				exitCount=16384;
			} else {
				playSoundEffect(12, 1);
			}

			resetKeys();
			return;
		}

		// Any key skips ahead: five columns past the end, at the final height.
		if(raceState>6 && gameTime-loadTimer>500 && raceState<=10) {
			errorCode=(buttonData.length+5)<<13;
			errorTimer=offsetTable[buttonData.length-1];
			animTimer=0;
			raceState=10;
			loadTimer=gameTime;
			resetKeys();
			return;
		}

		if(raceState==11) {
			collectBonus();
			resetKeys();
		}
	}

	/**
	 * The value is in hundredths: 1234 gives "12.34" followed by labels[50]. Zero or below gives
	 * the fixed text.
	 */
	private static String formatDistance(int cm) {
		if(cm<=0) return "00.00m";
		else {
			StringBuffer sb=new StringBuffer();
			sb.append(cm/100);
			sb.append(".");
			int cents=cm%100;
			if(cents<10) sb.append("0");
			sb.append(cents);
			sb.append(labels[50]);
			return sb.toString();
		}
	}

	private static void loadTrack() {
		buttonData = loadChunk(0, 288, 128, null);
		curveTable = new int[16*16];
		offsetTable = new int[16*16];
		heightTable = new int[16*16];
		// Zero in options[8] means the defaults for options 8..11 were never set.
		if(options[8]==0) {
			options[8]=20;
			options[9]=60;
			options[10]=35;
			options[11]=55;
		}

		int prevSlope=0;
		int curSlope=0;
		int slopeSum=0;
		byte prevDrop=0;
		byte curDrop=0;
		int dropSum=0;
		int sign=1;
		int prevSign=1;
		// each profile entry is a (slope, drop) pair, interpolated over four columns
		for(int i=0; i<16*16; i++) {
			int entry=i/4;
			int phase=i%4;
			int weight=4-phase;
			if(i%(4*8)==0) {
				// The slope direction is redrawn every 32 columns (8 entries).
				sign=((nextPositiveRandom()%2)*2)-1;
			}

			if(phase==0) {
				int prevEntry=entry-1;
				if(prevEntry<0) prevEntry=0;
				prevSlope=buttonData[prevEntry*2]*prevSign;
				curSlope=buttonData[entry*2]*sign;
				prevDrop=buttonData[prevEntry*2+1];
				curDrop=buttonData[entry*2+1];
			}

			int slope=prevSlope*weight+curSlope*phase;
			slopeSum+=slope;
			dropSum+=prevDrop*weight+curDrop*phase;
			// Both tables are running sums, so each column's height builds on the ones before it.
			curveTable[i]=slopeSum>>1;
			offsetTable[i]=dropSum>>2;
			heightTable[i]=slope;
			prevSign=sign;
		}

		buttonData=null;
		loadSpriteGroup(5);
		loadSpriteGroup(7);
		finishClock=gameTime;
	}

	private static void releaseTrack() {
		unloadSpriteGroup(5);
		unloadSpriteGroup(7);
		curveTable=null;
		offsetTable=null;
		heightTable=null;
   }
}
