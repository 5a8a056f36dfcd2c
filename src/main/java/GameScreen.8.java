public final class GameScreen  {

  // States: 2 playing, 3 round over, 5 waiting for a key to leave.
  // Keys: 4 left, 8 right, 0x10 and 0x100 confirm.

  /** Per-frame update of the cuddle minigame. */
  private final void updateBeat() {

    if (state == 2) {
      enemySprite.update();



      if (keyState != 0) {
        if (keyCode - '0' == 5 || (keyState & 0x10) != 0) {
          hitCounters[0]++;
          hitCounters[1]++;
        }

        keyState = 0;
      }



      if (stepCounter > 0) {
        // Post-increment compares the old value. Setting -1 stops the timer until a transition
        // restarts it.
        if (stepCounter++ > stepLimit) {

          stepCounter = -1;
          enemySprite.setAnimation(targetHits);
        }
      }



      if (--gateQuota < 0) {
        int curLane, i;

        // For example, gateParams[1] = 20 sets 10, so a window closes every 11 frames.
        gateQuota = (gateParams[1] >> 1);


        // Both counters count every hit, but only one is zeroed per window, in turn. Each
        // therefore covers two windows, and the larger decides the band.
        if (hitCounters[0] > hitCounters[1]) curLane = hitCounters[0];
        else curLane = hitCounters[1];


        hitCounters[laneIndex] = 0;
        laneIndex = 1 - laneIndex;


        byte statDelta, levelDelta;

        // gateParams[2..4] are ascending thresholds choosing one of four bands. Columns 5-8 give
        // beat interval, 9-12 stat change and 13-16 level change, so gateParams needs at least 17
        // entries.
        if (curLane < gateParams[2]) {
          itemCount = (short)gateParams[5];
          statDelta = gateParams[9];
          levelDelta = gateParams[13];
        }
        else if (curLane < gateParams[3]) {
          itemCount = (short)gateParams[6];
          statDelta = gateParams[10];
          levelDelta = gateParams[14];
        }
        else if (curLane < gateParams[4]) {
          itemCount = (short)gateParams[7];
          statDelta = gateParams[11];
          levelDelta = gateParams[15];
        }
        else {
          itemCount = (short)gateParams[8];
          statDelta = gateParams[12];
          levelDelta = gateParams[16];
        }



        levelIndex2 += levelDelta;

        stats[2] += statDelta;
        if (stats[2] > 100) {
          stats[2] = 100;
        }
        else if (stats[2] < stats[7]) {
          stats[2] = stats[7];
        }



        int lastQuota = gateCount;
        // gateDelay must be nonzero. For example, stats[2] = 75 with gateDelay 250 gives 3.
        gateCount = stats[2] * 10 / gateDelay;

        if (gateCount != lastQuota) {
          int frame = 0;
          // Finds the index of the gateCount-th non-negative entry. Negative entries are
          // transition markers between frames.
          for (i = 0; i < gateIds.length; i++) {
            if (gateIds[i] >= 0) {
              if (frame == gateCount) {
                frame = i;
                break;
              }
              frame++;
            }
          }


          boolean bonus = false;
          if (gateCount > lastQuota) {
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
            byte imp = (gateCount > lastQuota ? gateIds[frame-1] :
                                               gateTypes[frame+1]);

            for (i = 0; i < gateRows.length; i += 3) {
              if (gateRows[i] == imp) {
                stepCounter = gateRows[i+1];
                stepLimit = gateRows[i+2];
                break;
              }
            }

            // The marker's negated value is shown until stepCounter passes stepLimit; then
            // targetHits is restored.
            targetHits = gateIds[frame];
            frame = -imp;
          }
          else {
            frame = gateIds[frame];
          }

          enemySprite.setAnimation(frame);
          enemySprite.update();
        }
      }


      if (itemCount > 0) {
        if (--beatTimer <= 0) {
          arrowSprite.update();
          beatTimer = itemCount;
        }
      }



      if (--distanceTraveled < 2) {
        state = 3;
        arrowSprite.visible = false;
        keyState = 0;
      }
    }

    else if (state == 3) {
      animEnd = 2;
      animStart = 0;
      state = 5;
      arrowSprite.visible = false;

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

      enemySprite.update();
      // Waiting more than animEnd frames keeps a confirm key held from the round end from
      // leaving at once.
      if (animStart++ > animEnd &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        lastFrame = 2;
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



      if (playerSprite.drawMode == 2) {
        playerSprite.update();

        camStartX += aimX * direction;
        playerSprite.x = camStartX >> 8;
        animStart++;

        if (animStart > animEnd) {
          direction = 0;
          playerSprite.drawMode = 1;
          // Snapping to the lane position drops fixed-point rounding left by the slide.
          playerSprite.x  = pathNodes[hits];
          camStartX = playerSprite.x << 8;
        }
      }


      if (playerSprite.drawMode == 1) {
        if (keyState != 0) {
          if (keyState == 4) {
            hits--;
            if (hits >= 0) {
              direction = -1;
              playerSprite.setAnimation(1);
              playerSprite.drawMode = 2;
              animStart = 0;
              animEnd = 5;
            }
            else hits = 0;
          }

          if (keyState == 8) {
            hits++;
            if (hits < itemCount) {
              direction = 1;
              playerSprite.setAnimation(0);
              playerSprite.drawMode = 2;
              animStart = 0;
              animEnd = 5;
            }
            else hits = (short)(itemCount-1);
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



      if (enemySprite.drawMode == 2) {
        pathEndX += stepX * dirFlag;
        enemySprite.x = pathEndX >> 8;

        stepCounter++;
        if (stepCounter > stepLimit) {
          enemySprite.drawMode = 16;
          enemySprite.x = pathNodes[targetHits] + 28;
          pathEndX = enemySprite.x << 8;
          stepCounter = 0;

          if (phase >= 3 || stats[1] == 100) {
            enemySprite.drawMode = 1;
            if (phase <= 0 && stats[1] == 100) {
              state = 3;
            }
          }
          else {
            stepLimit = 7;
            enemySprite.setAnimation(1);
            enemySprite.update();
          }
        }
      }
      else if (enemySprite.drawMode == 16) {
        enemySprite.update();

        stepCounter++;
        if (stepCounter > stepLimit) {
          enemySprite.drawMode = 1;
          enemySprite.setAnimation(0);
          enemySprite.update();

          // Launch a new note from the last free slot.
          int slot = 0;
          // If all three actors are active, slot 0 is reused.
          for (i = 0; i < 3; i++) {
            if (!actors[i].visible) {
              slot = i;
            }
          }

          phase++;
          actors[slot].x = enemySprite.x + 1;
          actors[slot].y = enemySprite.y + 14;
          pathNodes[(slot<<1)+itemCount]   = actors[slot].y << 8;
          pathNodes[(slot<<1)+1+itemCount] = pitchFactors[difficulty];
          actors[slot].drawMode = 2;
          actors[slot].setAnimation(0);
          actors[slot].update();

          actors[slot].visible = true;
        }
      }
      else if (enemySprite.drawMode == 1) {
        int nextNote;

        // Gives 0 to 4. A repeat steps one lane back against the last direction.
        nextNote = (int)(nextRandomBits(4) % 5);

        if (nextNote == targetHits) nextNote -= dirFlag;
        // For example, lane 1 to 4 on difficulty 0 takes 3*8 = 24 frames.
        stepLimit = Math.abs(targetHits-nextNote) * spawnRates[difficulty];
        stepCounter = 0;
        enemySprite.drawMode = 2;
        if (targetHits < nextNote)  dirFlag = 1;
        if (targetHits > nextNote) dirFlag = -1;
        targetHits = (short)nextNote;
      }




      for (i = 0; i < 3; i++) {


        if (actors[i].visible) {
          actors[i].update();
          if (actors[i].drawMode == 2) {
            pathNodes[(i<<1)+itemCount] += stepY;
            actors[i].y = pathNodes[(i<<1)+itemCount] >> 8;

            pathNodes[(i<<1)+1+itemCount]--;
            if (pathNodes[(i<<1)+1+itemCount] == 0) {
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
                actors[i].drawMode = 16;
                actors[i].setAnimation(1);
                actors[i].update();
                pathNodes[(i<<1)+1+itemCount] = 7;
              }
              else {
                actors[i].drawMode = 9;
                pathNodes[(i<<1)+1+itemCount] = 1;
                // With |delta| >= 20 this holds only for 20 <= delta < 70, a near miss on one
                // side.
                if (Math.abs(delta - 20 - 10) < 40) {
                  delta = animTable[3];
                  stats[3] += delta;
                  if (stats[3] < 0) stats[3] = 0;


                  if (playerSprite.colorIndex == 10) {
                    playerSprite.colorIndex = 11;
                  }
                  else if (playerSprite.colorIndex == 0) {
                    playerSprite.colorIndex = 10;
                  }
                }
              }
            }
          }


          else if (actors[i].drawMode == 9) {
            // 1792 is 7 << 8: the missed note falls 7 px in one more frame.
            pathNodes[(i<<1)+itemCount] += 1792;
            actors[i].y = pathNodes[(i<<1)+itemCount] >> 8;

            pathNodes[(i<<1)+1+itemCount]--;
            if (pathNodes[(i<<1)+1+itemCount] == 0) {
              actors[i].drawMode = 16;
              actors[i].setAnimation(1);
              actors[i].update();
              pathNodes[(i<<1)+1+itemCount] = 7;
            }
          }


          else if (actors[i].drawMode == 16) {
            pathNodes[(i<<1)+1+itemCount]--;
            if (pathNodes[(i<<1)+1+itemCount] == 0) {
              actors[i].visible = false;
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
      animEnd = 2;
      animStart = 0;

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
      playerSprite.drawMode = 0;
      playerSprite.update();

      state = 5;

      nextSequence();
    }

    else if (state == 5) {
      if (animStart++ > animEnd &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        lastFrame = 1;
        restartLevel();
        return;
      }
    }
  }



  /** Per-frame update of the key-sequence minigame. */
  private final void updateSequence() {



    if (state == 2) {
      if (playerSprite.drawMode == 0) {
        playerSprite.update();

        animStart++;
        if (animStart > animEnd) {
          animStart = 0;
          animEnd = 15;
          state = 3;
        }


        return;
      }




      if (--distanceTraveled < 4) {
        state = 3;
      }


      if (lineBuf[4] > 0) arrowSprite.update();
      if (lineBuf[5] > 0) markerSprite.update();


      playerSprite.update();

      enemySprite.update();
      if (enemySprite.drawMode == 2) {
        pathEndX += stepX * dirFlag;
        pathEndY += stepY * dirFlag;
        enemySprite.x = pathEndX >> 8;
        enemySprite.y = pathEndY >> 8;
      }




      if (keyState != 0) {
        boolean right = false;
        // Each accepted press appends the key and a 5 (the return leg). Pressing a key while the
        // other is disarmed re-arms the other; otherwise this key is disarmed and its sprite
        // changes frame.
        if (keyCode == '0' + lineBuf[2] && lineBuf[4] != 0) {
          if (lineBuf[5] == 0) lineBuf[5] = 1;
          else {
            lineBuf[4] = 0;
            arrowSprite.setAnimation(lineBuf[2] - 1);
            arrowSprite.update();
          }
          right = true;

          // Subtraction binds tighter than the shift, so this is (laneIndex - 8) >> 1: the pair
          // index of this press. For example, laneIndex 10 gives slot 1.
          int slot = laneIndex - 7 - 1 >> 1;
          pathNodes[slot] = distanceTraveled;

          lineBuf[laneIndex++] = lineBuf[2];
          lineBuf[laneIndex++] = 5;
        }
        if (keyCode == '0' + lineBuf[3] && lineBuf[5] != 0) {
          if (lineBuf[4] == 0) lineBuf[4] = 1;
          else {
            lineBuf[5] = 0;
            markerSprite.setAnimation(lineBuf[3] - 1);
            markerSprite.update();
          }
          right = true;

          int slot = laneIndex - 7 - 1 >> 1;
          pathNodes[slot] = distanceTraveled;

          lineBuf[laneIndex++] = lineBuf[3];
          lineBuf[laneIndex++] = 5;
        }

        // With nothing queued, an unmatched key does not play the miss frame.
        if (laneIndex == 8) {
          right = true;
        }

        if (!right) {
          enemySprite.setAnimation(0);
          enemySprite.update();
        }

        // When fewer than two pair slots remain, both keys are disarmed so no further press can
        // overflow lineBuf.
        if (laneIndex > lineBuf.length - 4) {
          animEnd = 0;
          arrowSprite.visible = false;
          markerSprite.visible = false;
          lineBuf[4] = 0;
          lineBuf[5] = 0;
        }

        keyState = 0;
      }




      stepCounter++;
      if (stepCounter > stepLimit) {
        // Queued entries alternate key and 5, no layout key is 5, and unused entries are 5. So
        // this differs from targetHits exactly while queued moves remain.
        if (hits > 0 && lineBuf[hits] != targetHits) {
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


            int frame = enemySprite.animation;
            if (frame < 3) {
              frame++;
              enemySprite.setAnimation(frame);
              enemySprite.update();
            }

            if (stats[3] == 100) {
              playerSprite.setAnimation(3);
              playerSprite.update();
              playerSprite.drawMode = 0;

              animStart = 0;
              animEnd = 15;

              arrowSprite.visible = false;
              markerSprite.visible = false;
              enemySprite.visible = false;
              return;
            }
          }

          // Multiplying by the old divisor restores roughly turnDeltas*9. The return leg (note 5) can
          // then divide by the new divisor and, negated, retrace about the same distance. While
          // gateCursor is -1 the speed is still zero.
          stepX *= gateCursor;
          stepY *= gateCursor;

          if (gateCursor == -1) {
            gateCursor = speedTable[1];
          }
          else {
            int remaining;

            // Fewer moves left gives a larger divisor and slower legs. Four or more pending gives
            // 2 (stepLimit 1); one gives 5 (stepLimit 4).
            remaining = (laneIndex - hits) >> 1;
            if (remaining > 3) gateCursor = speedTable[0];
            else if (remaining > 2) gateCursor = speedTable[1];
            else if (remaining > 1) gateCursor = speedTable[2];
            else gateCursor = speedTable[3];
          }



          byte note = lineBuf[hits];
          hits++;
          targetHits = note;
          enemySprite.drawMode = 2;


          if (note == 5) {
            stepX /= -1 * gateCursor;
            stepY /= -1 * gateCursor;

            dirFlag = 1;
          }
          else if (animStart > animEnd) {
            enemySprite.drawMode = 1;

            dirFlag = 0;
            stepX = 0;
            stepY = 0;

            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            pathEndX = enemySprite.x << 8;
            pathEndY = enemySprite.y << 8;

          }
          else {
            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            pathEndX = enemySprite.x << 8;
            pathEndY = enemySprite.y << 8;

            // Total travel is about turnDeltas*9 in 8.8 fixed point, whatever the divisor. For
            // example, -720*9 = -6480, about 25 px left. A larger divisor only spreads it over
            // more frames.
            stepX = turnDeltas[note*2] * 9 / gateCursor;
            stepY = turnDeltas[note*2+1] * 9 / gateCursor;

            dirFlag = 1;
          }

          stepCounter = 0;
          stepLimit = gateCursor-1;
        }

        else {
          if (enemySprite.drawMode != 1) {

            enemySprite.drawMode = 1;

            dirFlag = 0;
            stepX = 0;
            stepY = 0;

            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            pathEndX = enemySprite.x << 8;
            pathEndY = enemySprite.y << 8;


            int len = hits - 7 - 1;
            if ((len & 0x03) == 3 && hits > 8) {
              phase++;


              byte delta = animTable[3];
              stats[3] += delta;
              if (stats[3] > 100) {
                stats[3] = 100;
              }

              levelIndex2 += animTable[4];


              int frame = enemySprite.animation;
              if (frame < 3) {
                frame++;
                enemySprite.setAnimation(frame);
                enemySprite.update();
              }


              if (stats[3] == 100) {
                playerSprite.setAnimation(3);
                playerSprite.update();
                playerSprite.drawMode = 0;

                animStart = 0;
                animEnd = 15;

                arrowSprite.visible = false;
                markerSprite.visible = false;
                enemySprite.visible = false;
                return;
              }
            }
          }
        }
      }




      // A new layout appears only when the enemy sprite is idle and the layout timer has run out.
      // beatTimer sets the next timer.
      if (animStart++ > animEnd && enemySprite.drawMode == 1) {
        // Pick the next key-pair layout, never the same one twice in a row.
        byte root;
        if (bonusCount > 0) {
          // With bonusCount active, layouts 0 and 4 alternate instead of being random.
          if (lineBuf[6] == 0) root = 4;
          else root = 0;
        }
        else {
          while (true) {
            // Roots are 0, 4, 8 or 12, the start of a layout. The loop rejects the layout used
            // last time.
            root = (byte)((nextRandomBits(8) % 4) * 4);
            if (root != lineBuf[6]) break;
          }
        }

        // Arithmetic shift floors, so -1200*15 >> 8 = -71 and 900*15 >> 8 = 52. Both fit in a
        // byte.
        lineBuf[0] = (byte)(jumpPattern[root++] * 15 >> 8);
        lineBuf[1] = (byte)(jumpPattern[root++] * 15 >> 8);
        lineBuf[2] = (byte)(jumpPattern[root++]);
        lineBuf[3] = (byte)jumpPattern[root++];
        lineBuf[4] = 1;
        lineBuf[5] = 1;

        arrowSprite.x = playerSprite.x + lineBuf[0];
        arrowSprite.y = playerSprite.y + lineBuf[1] - 8;
        arrowSprite.setAnimation(lineBuf[2] - 1);
        arrowSprite.update();
        arrowSprite.visible = true;

        markerSprite.x = playerSprite.x - lineBuf[0];
        markerSprite.y = playerSprite.y - lineBuf[1] - 8;
        markerSprite.setAnimation(lineBuf[3] - 1);
        markerSprite.update();
        markerSprite.visible = true;

        // root has advanced by 4 above, so this stores the chosen layout's start.
        lineBuf[6] = (byte)(root - 4);


        // Empties the queue. gateCursor -1 makes the first leg use speedTable[1], and targetHits 5
        // with hits 8 keeps anything from playing until a press is queued.
        laneIndex = 8;
        for (int i = 8; i < lineBuf.length; i++) {
          lineBuf[i] = 5;
        }
        for (int i = 0; i < pathNodes.length; i++) {
          pathNodes[i] = 0;
        }



        gateCursor = -1;

        arrowSprite.visible = true;

        hits = 8;
        targetHits = 5;

        animStart = 0;
        animEnd = beatTimer;
        return;
      }
    }

    else if (state == 3) {
      enemySprite.visible = false;
      arrowSprite.visible = false;
      markerSprite.visible = false;

      playerSprite.drawMode = 0;
      playerSprite.setAnimation(3);
      playerSprite.update();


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
      animEnd = 2;
      animStart = 0;
      state = 5;
      nextSequence();
    }

    else if (state == 5) {
      playerSprite.update();
      if (animStart++ > animEnd &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        lastFrame = 3;
        restartLevel();
      }
    }
  }


}
