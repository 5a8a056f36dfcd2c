public final class GameScreen  {

  /** Per layout: x offset, y offset and the two expected keys. */
  private static final short[] jumpPattern = {
    -1200, 0, 4, 6,  0, -950, 2, 8,
    -900, -900, 1, 9,  900, -900, 3, 7
  };

  /** Step divisors, chosen by how many queued moves remain. */
  private static final byte[] speedTable = {
    2, 3, 4, 5
  };


  /** Movement per move type, as x/y pairs. */
  private static final short[] impTips = {
         0,  -6,
      -650,-650,
         0,-540,
       650,-650,
      -720,   0,
         0,   0,
       720,   0,
      -650, 650,
         0, 540,
       650, 650
  };


  /** Frames per lane step, by difficulty. */
  public static final byte[] spawnRates = {
    8, 11
  };


  /** Rise duration, by difficulty. */
  public static final byte[] pitchFactors = {
    14, 16
  };


  private int keyState;
  private int keyCode;

  private boolean dirty = false;

  public static short[] activeSlots = new short[4];

  public int levelIndex2;

  /** Array of actor's attributes. */
  public static short[] stats;

  public static byte[] animTable;

  /**
   * Sequence game layout: 0-1 sprite offsets, 2-3 expected keys, 4-5 armed flags, 6 start of the
   * last layout, 8 onward queued moves as key/5 pairs.
   */
  private byte[] pellets;

  private byte phase;

  public Actor bgSprite;
  public static int difficulty;
  public static int distanceTraveled;
  public static int maxTime = 9 * 13 * 5;
  public static int state = -1;

  public Actor playerSprite;
  public Actor enemySprite;
  public static int colCount;
  public static int rowCount;
  private Actor[] actors;
  public static int eventCounter;
  private int camStartX;
  private int aimX;
  private int barWidth;
  private int enemyScriptIndex;
  private int bgScrollX;
  private int bgScrollY;

  private byte direction;
  private byte dirFlag;

  private int cellCount;
  private int cellCountLast;

  public static int boost;

  public static int flashIndex = -1;

  public static boolean levelRunning;
  public int enemyTimer;
  public int stepLimit;
  /**
   * Catching game: the first beatInterval entries are lane x positions, followed by a (y in 8.8
   * fixed point, frames left) pair per note. Sequence game: one press time per queued pair.
   */
  public int[] pathNodes2 = null;
  public short beatInterval;
  public short hits;
  public short currentNote;
  public Actor effectSprite;
  public int laneIndex;

  public int[] hitCounters;

  public int beatTimer;
  public int laneHalf;
  public int gateDelay;

  public int gateQuota;

  public int gateCount;

  public byte[] gateIds;
  public byte[] gateTypes;
  public byte[] gateRows;
  public byte[] gateCols;


  // States: 2 playing, 3 round over, 5 waiting for a key to leave.
  // Keys: 4 left, 8 right, 0x10 and 0x100 confirm.

  /** Per-frame update of the cuddle minigame. */
  private final void updateBeat() {

    if (state == 2) {
      enemySprite.advance();



      if (keyState != 0) {
        if (keyCode - '0' == 5 || (keyState & 0x10) != 0) {
          hitCounters[0]++;
          hitCounters[1]++;
        }

        keyState = 0;
      }



      if (enemyTimer > 0) {
        // Post-increment compares the old value. Setting -1 stops the timer until a transition
        // restarts it.
        if (enemyTimer++ > stepLimit) {

          enemyTimer = -1;
          enemySprite.setFrame(currentNote);
        }
      }



      if (--laneHalf < 0) {
        int curLane, i;

        // For example, gateCols[1] = 20 sets 10, so a window closes every 11 frames.
        laneHalf = (gateCols[1] >> 1);


        // Both counters count every hit, but only one is zeroed per window, in turn. Each
        // therefore covers two windows, and the larger decides the band.
        if (hitCounters[0] > hitCounters[1]) curLane = hitCounters[0];
        else curLane = hitCounters[1];


        hitCounters[laneIndex] = 0;
        laneIndex = 1 - laneIndex;


        byte statDelta, levelDelta;

        // gateCols[2..4] are ascending thresholds choosing one of four bands. Columns 5-8 give
        // beat interval, 9-12 stat change and 13-16 level change, so gateCols needs at least 17
        // entries.
        if (curLane < gateCols[2]) {
          beatInterval = (short)gateCols[5];
          statDelta = gateCols[9];
          levelDelta = gateCols[13];
        }
        else if (curLane < gateCols[3]) {
          beatInterval = (short)gateCols[6];
          statDelta = gateCols[10];
          levelDelta = gateCols[14];
        }
        else if (curLane < gateCols[4]) {
          beatInterval = (short)gateCols[7];
          statDelta = gateCols[11];
          levelDelta = gateCols[15];
        }
        else {
          beatInterval = (short)gateCols[8];
          statDelta = gateCols[12];
          levelDelta = gateCols[16];
        }



        levelIndex2 += levelDelta;

        stats[2] += statDelta;
        if (stats[2] > 100) {
          stats[2] = 100;
        }
        else if (stats[2] < stats[7]) {
          stats[2] = stats[7];
        }



        int lastQuota = gateQuota;
        // gateDelay must be nonzero. For example, stats[2] = 75 with gateDelay 250 gives 3.
        gateQuota = stats[2] * 10 / gateDelay;

        if (gateQuota != lastQuota) {
          int frame = 0;
          // Finds the index of the gateQuota-th non-negative entry. Negative entries are
          // transition markers between frames.
          for (i = 0; i < gateIds.length; i++) {
            if (gateIds[i] >= 0) {
              if (frame == gateQuota) {
                frame = i;
                break;
              }
              frame++;
            }
          }


          boolean bonus = false;
          if (gateQuota > lastQuota) {
            if (frame > 0) {
              bonus = (gateIds[frame-1] < 0);
            }
          }
          else {
            if (frame < gateIds.length - 2) {
              bonus = (gateIds[frame+1] < 0);
            }
          }

          if (bonus) {
            byte imp = (gateQuota > lastQuota ? gateIds[frame-1] :
                                               gateTypes[frame+1]);

            for (i = 0; i < gateRows.length; i += 3) {
              if (gateRows[i] == imp) {
                enemyTimer = gateRows[i+1];
                stepLimit = gateRows[i+2];
                break;
              }
            }

            // The marker's negated value is shown until enemyTimer passes stepLimit; then
            // currentNote is restored.
            currentNote = gateIds[frame];
            frame = -imp;
          }
          else {
            frame = gateIds[frame];
          }

          enemySprite.setFrame(frame);
          enemySprite.advance();
        }
      }


      if (beatInterval > 0) {
        if (--beatTimer <= 0) {
          effectSprite.advance();
          beatTimer = beatInterval;
        }
      }



      if (--distanceTraveled < 2) {
        state = 3;
        effectSprite.active = false;
        keyState = 0;
      }
    }

    else if (state == 3) {
      cellCountLast = 2;
      cellCount = 0;
      state = 5;
      effectSprite.active = false;

      byte delta = animTable[4];
      levelIndex2 += phase * delta;

      delta = animTable[0];
      stats[0] += delta;
      if (stats[0] < 0) stats[0] = 0;


      delta = animTable[1];
      stats[1] += delta;
      if (stats[1] < 0) stats[1] = 0;


      delta = animTable[3];
      stats[3] += delta;
      if (stats[3] < 0) stats[3] = 0;


      levelRunning = (stats[2] > 75);

      System.out.println(" Cuddle end!  win = " + levelRunning);

      nextSequence();
    }

    else if (state == 5) {

      enemySprite.advance();
      // Waiting more than cellCountLast frames keeps a confirm key held from the round end from
      // leaving at once.
      if (cellCount++ > cellCountLast &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        flashIndex = 2;
        restartLevel();
        return;
      }
    }
  }


  /** Per-frame update of the catching minigame. */
  private final void updateNotes() {

    int i;


    if (state == 2) {
      // Adding 3 to phase blocks new launches near the end. phase - 3 <= 0 then means every note
      // in flight has resolved.
      if (--distanceTraveled == pitchFactors[difficulty] + 10) {
        phase += 3;
      }
      if (distanceTraveled < 3 && phase - 3 <= 0) {
        state = 3;
      }



      if (playerSprite.state == 2) {
        playerSprite.advance();

        camStartX += aimX * dirFlag;
        playerSprite.x = camStartX >> 8;
        cellCount++;

        if (cellCount > cellCountLast) {
          dirFlag = 0;
          playerSprite.state = 1;
          // Snapping to the lane position drops fixed-point rounding left by the slide.
          playerSprite.x  = pathNodes2[hits];
          camStartX = playerSprite.x << 8;
        }
      }


      if (playerSprite.state == 1) {
        if (keyState != 0) {
          if (keyState == 4) {
            hits--;
            if (hits >= 0) {
              dirFlag = -1;
              playerSprite.setFrame(1);
              playerSprite.state = 2;
              cellCount = 0;
              cellCountLast = 5;
            }
            else hits = 0;
          }

          if (keyState == 8) {
            hits++;
            if (hits < beatInterval) {
              dirFlag = 1;
              playerSprite.setFrame(0);
              playerSprite.state = 2;
              cellCount = 0;
              cellCountLast = 5;
            }
            else hits = (short)(beatInterval-1);
          }
        }
      }
      else if (keyState != 0) {
        // Left and right stay latched during a slide and act once it ends; other keys are dropped.
        if (keyState != 8 && keyState != 4) {
          keyState = 0;
          keyCode = 0;
        }
      }



      if (enemySprite.state == 2) {
        barWidth += bgScrollX * direction;
        enemySprite.x = barWidth >> 8;

        enemyTimer++;
        if (enemyTimer > stepLimit) {
          enemySprite.state = 16;
          enemySprite.x = pathNodes2[currentNote] + 28;
          barWidth = enemySprite.x << 8;
          enemyTimer = 0;

          if (phase >= 3 || stats[1] == 100) {
            enemySprite.state = 1;
            if (phase <= 0 && stats[1] == 100) {
              state = 3;
            }
          }
          else {
            stepLimit = 7;
            enemySprite.setFrame(1);
            enemySprite.advance();
          }
        }
      }
      else if (enemySprite.state == 16) {
        enemySprite.advance();

        enemyTimer++;
        if (enemyTimer > stepLimit) {
          enemySprite.state = 1;
          enemySprite.setFrame(0);
          enemySprite.advance();

          // Launch a new note from the last free slot.
          int slot = 0;
          // If all three actors are active, slot 0 is reused.
          for (i = 0; i < 3; i++) {
            if (!actors[i].active) {
              slot = i;
            }
          }

          phase++;
          actors[slot].x = enemySprite.x + 1;
          actors[slot].y = enemySprite.y + 14;
          pathNodes2[(slot<<1)+beatInterval]   = actors[slot].y << 8;
          pathNodes2[(slot<<1)+1+beatInterval] = pitchFactors[difficulty];
          actors[slot].state = 2;
          actors[slot].setFrame(0);
          actors[slot].advance();

          actors[slot].active = true;
        }
      }
      else if (enemySprite.state == 1) {
        int nextNote;

        // Gives 0 to 4. A repeat steps one lane back against the last direction.
        nextNote = (int)(nextRandomBits(4) % 5);

        if (nextNote == currentNote) nextNote -= direction;
        // For example, lane 1 to 4 on difficulty 0 takes 3*8 = 24 frames.
        stepLimit = Math.abs(currentNote-nextNote) * spawnRates[difficulty];
        enemyTimer = 0;
        enemySprite.state = 2;
        if (currentNote < nextNote)  direction = 1;
        if (currentNote > nextNote) direction = -1;
        currentNote = (short)nextNote;
      }




      for (i = 0; i < 3; i++) {


        if (actors[i].active) {
          actors[i].advance();
          if (actors[i].state == 2) {
            pathNodes2[(i<<1)+beatInterval] += bgScrollY;
            actors[i].y = pathNodes2[(i<<1)+beatInterval] >> 8;

            pathNodes2[(i<<1)+1+beatInterval]--;
            if (pathNodes2[(i<<1)+1+beatInterval] == 0) {
              int delta;

              // The +1 and +28 launch offsets are undone. A catch needs the player within 20 px.
              if (Math.abs(delta = playerSprite.x -
                   (actors[i].x - 1 - 28)) < 20) {
                delta = animTable[1];
                stats[1] += delta;
                if (stats[1] > 100) {
                  stats[1] = 100;
                }

                levelIndex2 += animTable[4];
                actors[i].state = 16;
                actors[i].setFrame(1);
                actors[i].advance();
                pathNodes2[(i<<1)+1+beatInterval] = 7;
              }
              else {
                actors[i].state = 9;
                pathNodes2[(i<<1)+1+beatInterval] = 1;
                // With |delta| >= 20 this holds only for 20 <= delta < 70, a near miss on one
                // side.
                if (Math.abs(delta - 20 - 10) < 40) {
                  delta = animTable[3];
                  stats[3] += delta;
                  if (stats[3] < 0) stats[3] = 0;


                  if (playerSprite.pose == 10) {
                    playerSprite.pose = 11;
                  }
                  else if (playerSprite.pose == 0) {
                    playerSprite.pose = 10;
                  }
                }
              }
            }
          }


          else if (actors[i].state == 9) {
            // 1792 is 7 << 8: the missed note falls 7 px in one more frame.
            pathNodes2[(i<<1)+beatInterval] += 1792;
            actors[i].y = pathNodes2[(i<<1)+beatInterval] >> 8;

            pathNodes2[(i<<1)+1+beatInterval]--;
            if (pathNodes2[(i<<1)+1+beatInterval] == 0) {
              actors[i].state = 16;
              actors[i].setFrame(1);
              actors[i].advance();
              pathNodes2[(i<<1)+1+beatInterval] = 7;
            }
          }


          else if (actors[i].state == 16) {
            pathNodes2[(i<<1)+1+beatInterval]--;
            if (pathNodes2[(i<<1)+1+beatInterval] == 0) {
              actors[i].active = false;
              phase--;
              if (stats[1] == 100 && phase == 0) {
                state = 3;
              }
              if (distanceTraveled < 5 && phase - 3 <= 0) {
                state = 3;
              }
            }
          }
        }
      }



      return;
    }

    else if (state == 3) {
      // First measured before stats[0] changes and used only to pick the stats[2] change. It is
      // then replaced by the win test.
      levelRunning = (stats[0] > 75);
      cellCountLast = 2;
      cellCount = 0;

      byte delta = animTable[0];
      stats[0] += delta;
      if (stats[0] < 0) stats[0] = 0;



      delta = animTable[2];
      // A win adds a quarter of delta and a loss subtracts all of it. For example, delta 20 gives
      // +5 or -20.
      stats[2] += (levelRunning ? delta >> 2 : -delta);
      if (stats[2] < 0) stats[2] = 0;
      else if (stats[2] > 100) {
        stats[2] = 100;
      }

      levelRunning = (stats[1] > 90 &&
                      stats[3] > 50);
      playerSprite.state = 0;
      playerSprite.advance();

      state = 5;

      nextSequence();
    }

    else if (state == 5) {
      if (cellCount++ > cellCountLast &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        flashIndex = 1;
        restartLevel();
        return;
      }
    }
  }



  /** Per-frame update of the key-sequence minigame. */
  private final void updateSequence() {



    if (state == 2) {
      if (playerSprite.state == 0) {
        playerSprite.advance();

        cellCount++;
        if (cellCount > cellCountLast) {
          cellCount = 0;
          cellCountLast = 15;
          state = 3;
        }


        return;
      }




      if (--distanceTraveled < 4) {
        state = 3;
      }


      if (pellets[4] > 0) effectSprite.advance();
      if (pellets[5] > 0) bgSprite.advance();


      playerSprite.advance();

      enemySprite.advance();
      if (enemySprite.state == 2) {
        barWidth += bgScrollX * direction;
        enemyScriptIndex += bgScrollY * direction;
        enemySprite.x = barWidth >> 8;
        enemySprite.y = enemyScriptIndex >> 8;
      }




      if (keyState != 0) {
        boolean right = false;
        // Each accepted press appends the key and a 5 (the return leg). Pressing a key while the
        // other is disarmed re-arms the other; otherwise this key is disarmed and its sprite
        // changes frame.
        if (keyCode == '0' + pellets[2] && pellets[4] != 0) {
          if (pellets[5] == 0) pellets[5] = 1;
          else {
            pellets[4] = 0;
            effectSprite.setFrame(pellets[2] - 1);
            effectSprite.advance();
          }
          right = true;

          // Subtraction binds tighter than the shift, so this is (laneIndex - 8) >> 1: the pair
          // index of this press. For example, laneIndex 10 gives slot 1.
          int slot = laneIndex - 7 - 1 >> 1;
          pathNodes2[slot] = distanceTraveled;

          pellets[laneIndex++] = pellets[2];
          pellets[laneIndex++] = 5;
        }
        if (keyCode == '0' + pellets[3] && pellets[5] != 0) {
          if (pellets[4] == 0) pellets[4] = 1;
          else {
            pellets[5] = 0;
            bgSprite.setFrame(pellets[3] - 1);
            bgSprite.advance();
          }
          right = true;

          int slot = laneIndex - 7 - 1 >> 1;
          pathNodes2[slot] = distanceTraveled;

          pellets[laneIndex++] = pellets[3];
          pellets[laneIndex++] = 5;
        }

        // With nothing queued, an unmatched key does not play the miss frame.
        if (laneIndex == 8) {
          right = true;
        }

        if (!right) {
          enemySprite.setFrame(0);
          enemySprite.advance();
        }

        // When fewer than two pair slots remain, both keys are disarmed so no further press can
        // overflow pellets.
        if (laneIndex > pellets.length - 4) {
          cellCountLast = 0;
          effectSprite.active = false;
          bgSprite.active = false;
          pellets[4] = 0;
          pellets[5] = 0;
        }

        keyState = 0;
      }




      enemyTimer++;
      if (enemyTimer > stepLimit) {
        // Queued entries alternate key and 5, no layout key is 5, and unused entries are 5. So
        // this differs from currentNote exactly while queued moves remain.
        if (hits > 0 && pellets[hits] != currentNote) {
          int len = hits - 7 - 1;
          // Every fourth entry from index 8, after two key/return pairs, counts as one step. It
          // raises phase and stats[3], and at 100 ends the round through the player-state-0
          // branch.
          if ((len & 0x03) == 3) {
            phase++;
            byte delta = animTable[3];
            stats[3] += delta;
            if (stats[3] > 100) {
              stats[3] = 100;
            }


            levelIndex2 += animTable[4];


            int frame = enemySprite.frame;
            if (frame < 3) {
              frame++;
              enemySprite.setFrame(frame);
              enemySprite.advance();
            }

            if (stats[3] == 100) {
              playerSprite.setFrame(3);
              playerSprite.advance();
              playerSprite.state = 0;

              cellCount = 0;
              cellCountLast = 15;

              effectSprite.active = false;
              bgSprite.active = false;
              enemySprite.active = false;
              return;
            }
          }

          // Multiplying by the old divisor restores roughly impTips*9. The return leg (note 5) can
          // then divide by the new divisor and, negated, retrace about the same distance. While
          // gateCount is -1 the speed is still zero.
          bgScrollX *= gateCount;
          bgScrollY *= gateCount;

          if (gateCount == -1) {
            gateCount = speedTable[1];
          }
          else {
            int remaining;

            // Fewer moves left gives a larger divisor and slower legs. Four or more pending gives
            // 2 (stepLimit 1); one gives 5 (stepLimit 4).
            remaining = (laneIndex - hits) >> 1;
            if (remaining > 3) gateCount = speedTable[0];
            else if (remaining > 2) gateCount = speedTable[1];
            else if (remaining > 1) gateCount = speedTable[2];
            else gateCount = speedTable[3];
          }



          byte note = pellets[hits];
          hits++;
          currentNote = note;
          enemySprite.state = 2;


          if (note == 5) {
            bgScrollX /= -1 * gateCount;
            bgScrollY /= -1 * gateCount;

            direction = 1;
          }
          else if (cellCount > cellCountLast) {
            enemySprite.state = 1;

            direction = 0;
            bgScrollX = 0;
            bgScrollY = 0;

            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            barWidth = enemySprite.x << 8;
            enemyScriptIndex = enemySprite.y << 8;

          }
          else {
            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            barWidth = enemySprite.x << 8;
            enemyScriptIndex = enemySprite.y << 8;

            // Total travel is about impTips*9 in 8.8 fixed point, whatever the divisor. For
            // example, -720*9 = -6480, about 25 px left. A larger divisor only spreads it over
            // more frames.
            bgScrollX = impTips[note*2] * 9 / gateCount;
            bgScrollY = impTips[note*2+1] * 9 / gateCount;

            direction = 1;
          }

          enemyTimer = 0;
          stepLimit = gateCount-1;
        }

        else {
          if (enemySprite.state != 1) {

            enemySprite.state = 1;

            direction = 0;
            bgScrollX = 0;
            bgScrollY = 0;

            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            barWidth = enemySprite.x << 8;
            enemyScriptIndex = enemySprite.y << 8;


            int len = hits - 7 - 1;
            if ((len & 0x03) == 3 && hits > 8) {
              phase++;


              byte delta = animTable[3];
              stats[3] += delta;
              if (stats[3] > 100) {
                stats[3] = 100;
              }

              levelIndex2 += animTable[4];


              int frame = enemySprite.frame;
              if (frame < 3) {
                frame++;
                enemySprite.setFrame(frame);
                enemySprite.advance();
              }


              if (stats[3] == 100) {
                playerSprite.setFrame(3);
                playerSprite.advance();
                playerSprite.state = 0;

                cellCount = 0;
                cellCountLast = 15;

                effectSprite.active = false;
                bgSprite.active = false;
                enemySprite.active = false;
                return;
              }
            }
          }
        }
      }




      // A new layout appears only when the enemy sprite is idle and the layout timer has run out.
      // beatTimer sets the next timer.
      if (cellCount++ > cellCountLast && enemySprite.state == 1) {
        // Pick the next key-pair layout, never the same one twice in a row.
        byte root;
        if (boost > 0) {
          // With boost active, layouts 0 and 4 alternate instead of being random.
          if (pellets[6] == 0) root = 4;
          else root = 0;
        }
        else {
          while (true) {
            // Roots are 0, 4, 8 or 12, the start of a layout. The loop rejects the layout used
            // last time.
            root = (byte)((nextRandomBits(8) % 4) * 4);
            if (root != pellets[6]) break;
          }
        }

        // Arithmetic shift floors, so -1200*15 >> 8 = -71 and 900*15 >> 8 = 52. Both fit in a
        // byte.
        pellets[0] = (byte)(jumpPattern[root++] * 15 >> 8);
        pellets[1] = (byte)(jumpPattern[root++] * 15 >> 8);
        pellets[2] = (byte)(jumpPattern[root++]);
        pellets[3] = (byte)jumpPattern[root++];
        pellets[4] = 1;
        pellets[5] = 1;

        effectSprite.x = playerSprite.x + pellets[0];
        effectSprite.y = playerSprite.y + pellets[1] - 8;
        effectSprite.setFrame(pellets[2] - 1);
        effectSprite.advance();
        effectSprite.active = true;

        bgSprite.x = playerSprite.x - pellets[0];
        bgSprite.y = playerSprite.y - pellets[1] - 8;
        bgSprite.setFrame(pellets[3] - 1);
        bgSprite.advance();
        bgSprite.active = true;

        // root has advanced by 4 above, so this stores the chosen layout's start.
        pellets[6] = (byte)(root - 4);


        // Empties the queue. gateCount -1 makes the first leg use speedTable[1], and currentNote 5
        // with hits 8 keeps anything from playing until a press is queued.
        laneIndex = 8;
        for (int i = 8; i < pellets.length; i++) {
          pellets[i] = 5;
        }
        for (int i = 0; i < pathNodes2.length; i++) {
          pathNodes2[i] = 0;
        }



        gateCount = -1;

        effectSprite.active = true;

        hits = 8;
        currentNote = 5;

        cellCount = 0;
        cellCountLast = beatTimer;
        return;
      }
    }

    else if (state == 3) {
      enemySprite.active = false;
      effectSprite.active = false;
      bgSprite.active = false;

      playerSprite.state = 0;
      playerSprite.setFrame(3);
      playerSprite.advance();


      levelRunning = stats[3] > 79;

      byte delta = animTable[0];
      stats[0] += delta;
      if (stats[0] < 0) stats[0] = 0;


      delta = animTable[1];
      stats[1] += delta;
      if (stats[1] < 0) stats[1] = 0;


      delta = animTable[2];
      stats[2] += (levelRunning ? delta >> 2 : -delta);
      if (stats[2] < 0) stats[2] = 0;
      else if (stats[2] > 100) {
        stats[2] = 100;
      }


      keyState = 0;
      cellCountLast = 2;
      cellCount = 0;
      state = 5;
      nextSequence();
    }

    else if (state == 5) {
      playerSprite.advance();
      if (cellCount++ > cellCountLast &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        flashIndex = 3;
        restartLevel();
      }
    }
  }


}
