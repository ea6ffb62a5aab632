import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class AppCanvas extends GameCanvas implements Runnable
{
    public static int[] crcTable;
    public static int crcValue;
    public static int chunkOffset;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static int loadedImageCount;
    public static Image[] images = new Image[172];
    public static int pressedKeyCode = -1;
    public static int releasedKeyCode = -1;
    public static Graphics screenGraphics = null;
    public static int gameTicks;
    public static int currentTime;
    public static int speedFactor;
    public static byte[] options;
    public static String[] labels = new String[97];
    public static boolean[] keyHeld = new boolean[20];
    public static Graphics graphics;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static AppCanvas instance;
    public static int selection;
    public static int scrollOffset;
    public static int itemCount;
    public static int scrollTarget;
    public static int animTimer;
    public static int animIndex;
    public static int velocity;
    public static int lateral;
    public static int animDelay;
    public static int animStep;
    public static int animPhase;
    public static int effectTimer;
    public static int effectIndex;
    public static int effectAlpha;
    public static int cameraTilt;
    public static int cameraHeight;
    public static int cameraOffsetX;
    public static boolean keyLocked;
    public static boolean isDone;
    public static int[] curveTable;
    public static int[] offsetTable;
    public static int[] heightTable;
    public static boolean[] sectorDone;
    public static String overlayText;
    public static String helpText;
    public static String creditsText;
    public static byte phaseState;
    public static boolean hasStarted;
    public static String timeText;
    public static int loadTimer;
    public static int finishClock;
    public static int bonusTime;
    public static int elapsedTime;
    public static int resultRank;
    public static int resultPoints;
    public static String errorText;

    private static void updateDrive()
    {
        // speedFactor time is banked here and spent in steps of 20 below, so the physics runs the
        // same at any frame rate; a remainder of 0 or less carries to the next call.
        cameraHeight += speedFactor;

        int steer = 0;
        if (isKeyDown(131078)) {
            steer += 32;
        }
        if (isKeyDown(131076)) {
            steer -= 32;
        }
        // steer is -32, 0 or 32, so the target frame is 0, 2 or 4.
        int targetFrame = (steer >> 4) + 2;
        // effectIndex steps one frame toward the target, at most once per 50 ticks of currentTime
        // while steering and once per 300 after release.
        if (effectIndex != targetFrame && ((steer != 0 && effectAlpha + 50 < currentTime) || (steer == 0 && effectAlpha + 300 < currentTime))) {
            int step = -1;
            if (targetFrame > effectIndex) {
                step = 1;
            }

            effectIndex += step;
            effectAlpha = currentTime;
        }

        // Phase 0xB keeps the skier on the neutral frame while it coasts to a stop.
        if (phaseState == 0xB) {
            effectIndex = 0;
        }

        // Advance the simulation in fixed steps of 20
        for (; cameraHeight > 0; cameraHeight -= 20) {
            lateral += (steer * velocity) >> 16;
            // Damps lateral by 990/1024, about 3.3% per step.
            lateral = (lateral * 990) >> 10;

            // grip is in 1/4096 units; the cubic term only bites at large lateral, e.g. lateral
            // 200 gives 8000000 >> 21 = 3, so grip 4077. The floor of 128 stops velocity
            // collapsing to zero in one step.
            int grip = 4080 - abs((lateral * lateral * lateral) >> 21);
            if (keyLocked) {
                grip = (grip * 31) >> 5;
            }
            if (grip < 128) {
                grip = 128;
            }

            if (phaseState == 0xB) {
                velocity -= 512;
                if (velocity < 0) {
                    velocity = 0;
                }

                if (nextPositiveRandom() % 1000 > 1000 - (velocity >> 7)) {
                    spawnParticles(1, 120, animStep - 18, nextPositiveRandom() % 40000, nextPositiveRandom() % 40000 - 30000);
                }
            } else {
                // With grip 4080, velocity settles where (v + 350) * 4080 / 4096 = v, i.e. about
                // 89250.
                velocity += 350;
            }

            velocity = (velocity * grip) >> 12;

            animIndex += velocity >> 10;

            if (keyLocked) {
                spawnParticles(2, 120, animStep - 36, nextPositiveRandom() % 80000 - 40000, nextPositiveRandom() % 80000 - 40000);
            } else {
                // Spray chance per step is sprayChance in 1000, e.g. lateral 100 gives 19.
                int sprayChance = lateral * lateral >> 9;
                if (nextPositiveRandom() % 1000 > 1000 - sprayChance) {
                    spawnParticles(1, 120, animStep - 18, -lateral << 8, nextPositiveRandom() % 40000 - 20000);
                }
            }
        }
    }

    private static void updateRace()
    {
        if (phaseState == 3 && currentTime - loadTimer > 2000) {
            phaseState = 4;
            finishClock = currentTime;
        }

        if (phaseState == 4) {
            updateElapsedTime();
            if (elapsedTime >= 1000) {
                hasStarted = true;
            }

            updateDrive();

            // The track starts 8 segments of 2048 into animIndex; both indices are clamped to
            // 0..63 because the tables are indexed that way.
            int segment = animIndex / 2048 - 8;
            int frac = animIndex % 2048;
            int nextSegment = segment + 1;

            if (segment < 0) {
                segment = 0;
            }
            if (segment >= 64) {
                segment = 64 - 1;
            }
            if (nextSegment < 0) {
                nextSegment = 0;
            }
            if (nextSegment >= 64) {
                nextSegment = 64 - 1;
            }

            // Blends the two segments' horizon heights by frac/2048, e.g. frac 1024 gives their
            // average.
            animTimer = (160 - ((offsetTable[segment] * 320) >> 15)) * (2048 - frac) + (160 - ((offsetTable[nextSegment] * 320) >> 15)) * frac >> 11;

            animPhase += (lateral * speedFactor) >> 1;

            animDelay = (-lateral * 240) >> 12;

            // keyLocked is cleared before the clamps, so it stays true only while animPhase sits
            // at the ±400000 limit; updateDrive reads it on the next frame.
            keyLocked = false;

            if (animPhase < -400000) {
                animPhase = -400000;
                keyLocked = true;
            }
            if (animPhase > 400000) {
                animPhase = 400000;
                keyLocked = true;
            }

            int gateIndex = (animIndex - 16784) / 2048;
            // Checkpoints sit at gateIndex 17, 33 and 49 (checkpoint 1 to 3); the overlayText
            // check lets each fire only once while its message shows.
            if (gateIndex > 16 && gateIndex < 60 && gateIndex % 16 == 1 && overlayText == null) {
                // Checkpoint reached
                int checkpoint = gateIndex >> 4;

                isDone = false;
                overlayText = replacePlaceholder(labels[0x60], "" + checkpoint, 1);

                helpText = "" + timeText;
                cameraOffsetX = 1;

                int time = elapsedTime;

                // options holds the best split per checkpoint as a seconds byte and a hundredths
                // byte from index 12, e.g. 30 and 50 mean 30500. A positive difference means this
                // split beats it.
                int difference = (options[12 + ((checkpoint - 1) << 1)] * 1000 + options[12 + ((checkpoint - 1 << 1) + 1)] * 10) - time;
                if (difference > 0) {
                    // Stored as bytes, so only splits under 128 seconds round-trip.
                    byte seconds = (byte) (time / 1000);
                    byte hundredths = (byte) (time / 10 % 100);

                    options[12 + ((checkpoint - 1) * 2)] = seconds;
                    options[12 + (((checkpoint - 1) * 2) + 1)] = hundredths;

                    creditsText = "- ";
                } else {
                    difference = -difference;
                    creditsText = "+ ";
                }

                byte diffSeconds = (byte) (difference / 1000);
                byte diffHundredths = (byte) (difference / 10 % 100);

                if (diffSeconds < 10) {
                    creditsText = creditsText + "0";
                }

                creditsText = creditsText + diffSeconds + ':';

                if (diffHundredths < 10) {
                    creditsText = creditsText + "0";
                }

                creditsText = creditsText + diffHundredths;

                playSoundEffect(13, 1);
            } else if (gateIndex != cameraTilt && gateIndex >= 2 && gateIndex < 64 && gateIndex % 2 == 1) {
                // The gate is passed when the skier's offset is within 210 of the gate position
                // from curveTable.
                if (abs(curveTable[gateIndex >> 1] + (-animPhase >> 8)) < 210) {
                    sectorDone[gateIndex >> 1] = true;

                    playSoundEffect(8, 1);

                    effectTimer = 2;

                    // cameraOffsetX 1 means a checkpoint message is showing; the next passed gate
                    // swaps it for the split (state 2).
                    if (cameraOffsetX == 1) {
                        overlayText = creditsText;
                        helpText = null;
                        cameraOffsetX = 2;
                    } else {
                        overlayText = null;
                        helpText = null;
                        cameraOffsetX = 0;
                    }
                } else {
                    // Missed gate: time penalty
                    isDone = true;
                    overlayText = replacePlaceholder(labels[94], "5", 1);
                    cameraOffsetX = 4;
                    helpText = null;
                    effectTimer = 1;
                    // Moving finishClock back by 5000 is the penalty behind the "5" in the
                    // message.
                    finishClock -= 5000;

                    playSoundEffect(14, 1);
                    vibrate(200);
                }
            } else if (gateIndex % 2 == 0 && cameraOffsetX != 1) {
                effectTimer = 0;

                overlayText = null;
                helpText = null;
                cameraOffsetX = 0;
            }

            cameraTilt = gateIndex;

            if (gateIndex > 64) {
                int remaining = 75000 - elapsedTime;
                if (remaining <= 0) {
                    bonusTime = 0;
                } else {
                    // E.g. elapsedTime 64000 gives (75000 - 64000) / 110 = 100.
                    bonusTime = remaining / 110;
                }

                errorText = timeText;

                setScrollItem(-elapsedTime, bonusTime, 0, elapsedTime < 60000 ? timeText.substring(3, timeText.length()) : timeText);
                stopAllSounds();
                playSoundEffect(5, 1);
                showResults();
            }
        }

        // After the finish the skier coasts straight until velocity reaches zero.
        if (phaseState == 0xB) {
            lateral = 0;
            updateDrive();
        }
    }

    private static void drawRoad()
    {
        int[] postSprites = {
            38, 149, 39, 150, 40
        };

        int horizonY = animTimer - 48 - 40;

        drawGradientBar(0, 0, 240, horizonY + 24, 94922, 6142207, 32);

        // Horizontal parallax of the background strip
        int scroll = ((animPhase >> 4) * 240 >> 17) - (animDelay >> 1);
        // Adding 65536 keeps the dividend positive while scroll is above -65536, so the first tile
        // starts in -129..0 and the strip has no gap.
        for (int bgX = -(65536 + scroll) % 130; bgX < 240; bgX += 130) {
            drawSprite(0, bgX, horizonY, 20, 0);
        }

        graphics.setColor(16777215);
        graphics.fillRect(0, horizonY + 24, 240, 320 - (horizonY + 24));

        int ringY = horizonY - 80;
        int ringX = 60 - scroll;

        boolean ringVisible = true;

        drawSprite(32, ringX, ringY, 3, 0);

        int segmentFrac = -(animIndex % 2048);
        int segment = animIndex / 2048;
        int prevY = animTimer;
        int row = 0;
        int prevOffset = 0;
        int shift = -animPhase >> 8;

        // Rows are drawn from far to near
        for (int depth = 16384 + segmentFrac; depth > -2048; depth -= 2048) {
            int offset = offsetTable[0];
            if (segment >= 0 && segment < 64) {
                offset = offsetTable[segment];
            }

            int scale = 6553600;
            if (depth > 0) {
                // Depth 0 or below uses the fixed maximum. E.g. depth 2048 gives 15375 * 145 >> 8
                // = 8708; depth 16384 gives 1088.
                scale = 31489974 / depth * 145 >> 8;
            }

            int rowY = (scale >> 8) + (((offset * 320) >> 15) + animTimer);

            // fade is 0 up to depth 4096 and 256 from depth 12288.
            int fade = (depth >> 5) - 128;
            if (fade < 0) {
                fade = 0;
            }
            if (fade > 256) {
                fade = 256;
            }

            int stripe = segment % 2;
            int rowColor = 16317437;
            if (stripe == 0) {
                rowColor = blendColor(14281972, 16777215, fade);
            }

            graphics.setColor(rowColor);
            graphics.fillRect(0, prevY, 240, rowY - prevY);

            if (depth > -1000) {
                int postY = (-scale >> 8) + (((offset * 320) >> 15) + animTimer);
                int postHeight = rowY - postY;
                int postFrame = 4;
                // Picks the smallest post sprite taller than the span, or the largest if none are.
                for (int i = 3; i >= 0; i--) {
                    if (getSpriteHeight(postSprites[i]) > postHeight) {
                        postFrame = i;
                    }
                }

                int postSprite = postSprites[postFrame];
                if (postHeight > getSpriteHeight(postSprites[4])) {
                    postY = rowY - getSpriteHeight(postSprites[4]);
                }

                int tableIndex = segment;
                if (segment < 0 || tableIndex >= 64) {
                    tableIndex = 0;
                }

                int leftX = 120 + ((scale * (heightTable[tableIndex] + shift)) >> 16) + animDelay;
                // The right side reads heightTable mirrored from the end.
                int rightX = 120 + ((scale * (-heightTable[64 - tableIndex - 1] + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, 17, 0);
                drawSprite(postSprite, rightX, postY, 17, 0);

                leftX = 120 + ((scale * ((heightTable[tableIndex] << 1) + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * ((-heightTable[64 - tableIndex - 1] << 1) + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, 17, 0);
                drawSprite(postSprite, rightX, postY, 17, 0);

                leftX = 120 + ((scale * (heightTable[tableIndex] * 3 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-heightTable[64 - tableIndex - 1] * 3 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, 17, 0);
                drawSprite(postSprite, rightX, postY, 17, 0);

                leftX = 120 + ((scale * (1600 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-1600 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, 17, 0);
                drawSprite(postSprite, rightX, postY, 17, 0);

                leftX = 120 + ((scale * (3200 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-3200 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, 17, 0);
                drawSprite(postSprite, rightX, postY, 17, 0);

                leftX = 120 + ((scale * (6400 + shift)) >> 16) + animDelay;
                rightX = 120 + ((scale * (-6400 + shift)) >> 16) + animDelay;

                drawSprite(postSprite, leftX, postY, 17, 0);
                drawSprite(postSprite, rightX, postY, 17, 0);

                // Gates go on odd segments, half a segment (1024) further than the row.
                if (stripe == 1 && segment >= 0) {
                    int gateScale = 6553600;
                    int gateDepth = depth + 1024;
                    if (gateDepth > 0) {
                        gateScale = 31489974 / gateDepth * 145 >> 8;
                    }

                    int gateY = (gateScale >> 8) + (prevOffset * 320 >> 15) + animTimer;

                    int gateFade = (gateDepth >> 5) - 256;
                    if (gateFade < 0) {
                        gateFade = 0;
                    }
                    if (gateFade > 256) {
                        gateFade = 256;
                    }

                    // Segment 65 also matches here; it is the finish, past the 64 gate entries.
                    if (segment % 16 == 1) {
                        // Checkpoint or finish banner
                        boolean isFinish = false;
                        int centerX = 120 + ((gateScale * shift) >> 16) + animDelay;
                        int bannerHeight = (gateScale * 70) >> 12;
                        int bannerWidth = (gateScale * 256) >> 13;
                        int left = centerX - (bannerWidth >> 1);
                        int right = centerX + ((bannerWidth + 1) >> 1);
                        int top = gateY - bannerHeight;
                        int panelHeight = (bannerHeight * 3) >> 3;
                        int poleWidth = bannerWidth >> 6;

                        // The ring is drawn after the road, so any gate covering ringY hides it
                        // instead.
                        if (top <= ringY && top + panelHeight >= ringY) {
                            ringVisible = false;
                        }

                        graphics.setColor(blendColor(11190247, 16777215, gateFade));
                        drawHLine(left - 1, gateY, right + 2);

                        int panelColor = 255;
                        if (segment == 65) {
                            isFinish = true;
                            panelColor = 0;
                        }

                        graphics.setColor(blendColor(panelColor, 16777215, gateFade));
                        graphics.fillRect(left, top, right - left, panelHeight);

                        // On the finish the poles keep the black panel colour.
                        if (!isFinish) {
                            graphics.setColor(blendColor(153, 16777215, gateFade));
                        }
                        graphics.fillRect(left, top, poleWidth + 1, bannerHeight);
                        graphics.fillRect(right - poleWidth, top, poleWidth + 1, bannerHeight);

                        if (isFinish && bannerHeight > 6) {
                            // Checkered pattern on the finish banner
                            graphics.setColor(16777215);
                            int checkWidth = (bannerWidth * 250) >> 8;
                            int checkLeft = centerX - (checkWidth >> 1);
                            int checkRight = centerX + ((checkWidth + 1) >> 1);
                            int margin = bannerHeight >> 5;
                            if (margin < 1) {
                                margin = 1;
                            }
                            int cellX = checkLeft;
                            int[] rowEdges = { top + margin,
                                top + (panelHeight >> 1), top + panelHeight - margin };
                            for (int cell = 0; cell < 16; cell++) {
                                // Interpolating from both ends makes the last cell end exactly at
                                // checkRight.
                                int nextX = (((cell + 1) * checkRight + (15 - cell) * checkLeft) >> 4);
                                int edge = cell % 2;
                                graphics.fillRect(cellX, rowEdges[edge], nextX - cellX, rowEdges[edge + 1] - rowEdges[edge]);
                                cellX = nextX;
                            }
                        }
                    } else if (segment < 64) {
                        int gateX = 120 + ((gateScale * (curveTable[segment >> 1] + shift)) >> 16) + animDelay;

                        int gateHeight = (gateScale * 36) >> 12;
                        int gateWidth = (gateScale * 46) >> 13;
                        graphics.setColor(blendColor(11190247, 16777215, gateFade));

                        int gateLeft = gateX - (gateWidth >> 1);
                        int gateRight = gateX + ((gateWidth + 1) >> 1);

                        int poleWidth = gateWidth >> 6;
                        if (gateY - gateHeight <= ringY && gateY + gateHeight >= ringY && gateLeft <= ringX && gateRight >= ringX) {
                            ringVisible = false;
                        }

                        drawHLine(gateLeft - 1, gateY, gateRight + 2);

                        if (!sectorDone[segment >> 1]) {
                            graphics.setColor(blendColor(14942208, 16777215, gateFade));
                        } else {
                            graphics.setColor(58368);
                        }
                        graphics.fillRect(gateLeft, gateY - gateHeight, gateRight - gateLeft, gateHeight >> 2);

                        if (!sectorDone[segment >> 1]) {
                            graphics.setColor(blendColor(8978432, 16777215, gateFade));
                        } else {
                            graphics.setColor(40750);
                        }
                        graphics.fillRect(gateLeft, gateY - gateHeight, poleWidth + 1, gateHeight);
                        graphics.fillRect(gateRight - poleWidth, gateY - gateHeight, poleWidth + 1, gateHeight);
                    }
                }
            }

            if (row == 8) {
                // Player sprite
                int nextOffset = offsetTable[0];
                if (segment + 1 >= 0 && segment + 1 < 64) {
                    nextOffset = offsetTable[segment + 1];
                }

                // animStep is the player's screen Y, and updateDrive uses it as the origin for
                // particles.
                animStep = 345 + (((offset * (2048 + segmentFrac) + nextOffset * -segmentFrac) >> 11) * 320 >> 15);

                int transform = 0;
                int frame = effectIndex;
                if (keyLocked) {
                    frame += (gameTicks >> 5) % 3 - 1;
                }

                if (frame < 0) {
                    frame = 0;
                }
                if (frame > 4) {
                    frame = 4;
                }
                // Frames 3 and 4 reuse frames 1 and 0 with transform 4.
                if (frame > 2) {
                    frame = 4 - frame;
                    transform = 4;
                }

                // The alternate frame set (+3) is used at high speed or before the start line.
                if (velocity > 53000 || (segment < 1 && animIndex > 16384)) {
                    frame += 3;
                }

                drawSprite(140 + frame, 120 + animDelay, animStep, 33, transform);
            }

            prevY = rowY;
            prevOffset = offset;
            segment--;
            row++;
        }

        setClip(0, 0, 240, 320);

        updateParticles();

        if (ringVisible) {
            drawRing(ringX, ringY);
        }

        int flash = effectTimer;

        // flashX ranges 0 to -16 across a segment, e.g. segmentFrac -1024 gives -4; segment has
        // been decremented once per row by now.
        int flashX = -segmentFrac * segmentFrac >> 18;
        if (flash != 0 && segment % 2 == 0) {
            if (flashX < -3) {
                flash = 0;
            }

            drawSprite(146 + flash, flashX, 240, 6, 0);
            drawSprite(146 + flash, 240 - flashX, 240, 10, 4);
        }

        // E.g. velocity 89250 gives a bar value of 272.
        drawTimerBar("00:00.00", (velocity * 200) >> 16);

        if (overlayText != null) {
            int textColor = 13171712;
            int frameColor = 6844560;
            // Penalty messages are shown in red.
            if (isDone) {
                textColor = 0xff0000;
                frameColor = 0xff0000;
            }
            drawDialog(overlayText, helpText, 0, frameColor, textColor);
        }
    }

    public AppCanvas()
    {
        super(false);
    }

    /**
     * Game Canvas Entry.
     */
    public AppCanvas(MainMidlet midlet)
    {
        super(false);

        AppCanvas.midlet = midlet;
        instance = this;

        setFullScreenMode(true);
        // The thread is created but not started here.
        gameThread = new Thread(this);
    }

}
