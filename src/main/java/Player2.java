/*
 * The player character, built on Enemy. update(int,int) reads key masks and runs a subState phase
 * machine (0 idle, 1 walking, 2–4 powered speeds, 5 knockback) that sets velocityX; it then moves,
 * resolves ground through adjustPosition, adds gravity and drains health. updateObjects resolves
 * contact with a 192-entry object array of platforms, pickups, enemies and bouncers, using the
 * grounded, grounded2, jumping and stepCount values the last update left. render picks sprite
 * frames from the same flags. The restart methods choose a respawn x from the furthest position
 * reached.
 */
import iScreen.Command.CommandMidlet;

class Player2 extends Enemy {
  int score;
  int collectedKeys;
  int lives;
  boolean running;
  boolean powered;
  /**
   * Furthest worldX reached; the restart methods round it down to a multiple of 0x60000 to pick
   * the respawn x.
   */
  int maxPosition;
  boolean jumping;
  boolean sprinting;
  boolean fast;
  boolean autoWalking;
  int sequenceIndex;
  boolean active;
  /**
   * Set while standing on a type 9 platform or a type 8 object; update releases it in two steps
   * once the ground under worldX drops below bottom.
   */
  boolean grounded2;
  int stepCount;
  /**
   * Set by touching a state 56 object; the next type 9 platform landed on is turned into state
   * 113.
   */
  boolean pendingSpawn;
  boolean pinned;
  boolean fireHeld;
  /**
   * grounded as it was at the start of update(int,int); updateObjects reads it to judge landings.
   */
  boolean wasHolding;
  
  /**
   * Full reset: resetCounters sets lives to 3, then resetState takes one, so play starts with 2
   * lives and no keys.
   */
  void setType(int nextState, int nextWorldX, int nextY, boolean onGround) {
    super.setType(nextState, nextWorldX, nextY, onGround);
    resetCounters(true);
    resetMaxPosition();
    resetState();
    resetFlags();
  }
  
  void restartLevel() {
    // Example: maxPosition 0x130000 gives 0x130000/0x60000 = 3, so the respawn is 0x120000 minus
    // three quarters of toFixed(32); below 0x60000 it is 0x4800.
    if (maxPosition < 0x60000) {
      worldX = 0x4800;
    }
    else {
      worldX = maxPosition / 0x60000 * 0x60000 - (FixedMath.toFixed(32) * 3) / 4;
    }
    super.setType(state, worldX, 0, true);
    // Each restart through resetState costs one life.
    resetState();
    resetFlags();
  }
  
  void startFresh() {
    // Does not call resetState, so powered survives and resetFlags may leave subState at 2.
    super.setType(state, 0x4800, 0, true);
    resetMaxPosition();
    resetFlags();
  }
  
  void restartWithoutTimer() {
    if (maxPosition < 0x60000) {
      worldX = 0x4800;
    }
    else {
      worldX = maxPosition / 0x60000 * 0x60000 - (FixedMath.toFixed(32) * 3) / 4;
    }
    super.setType(state, worldX, 0, true);
    // Score and lives go back to 0 and 3 but keys are kept; resetState then leaves 2 lives.
    resetCounters(false);
    resetState();
    resetFlags();
  }
  
  void resetCounters(boolean resetKeys) {
    score = 0;
    if (resetKeys) {
      collectedKeys = 0;
    }
    lives = 3;
  }
  
  void resetMaxPosition() {
    maxPosition = 0;
  }
  
  void resetState() {
    // No lower bound: lives can reach zero or below here.
    addLives(-1);
    running = GameApp.toggles[0];
    powered = false;
  }
  
  void resetFlags() {
    // update drains this each frame; an addHealth result of 0 triggers startFallDeath.
    health = 6144;
    jumping = false;
    sprinting = false;
    fast = false;
    autoWalking = false;
    sequenceIndex = 0;
    active = true;
    grounded2 = false;
    stepCount = 0;
    pendingSpawn = false;
    pinned = false;
    fireHeld = false;
    // resetState must run before this, because it clears powered and so decides the starting
    // subState.
    subState = powered ? 2 : 0;
  }
  
  /**
   * Input-free tick: only the phase and timer change, and nothing moves.
   */
  void update() {
    subState = powered ? 2 : 1;
    timer++;
  }
  
  void update(int changed, int pressed) {
    int moveStep;
    timer++;
    wasHolding = grounded;
    switch (subState) {
      case 0:
        handleRunInput(pressed);
        // After a jump key is pressed in mid-air, fireHeld makes the held mask count as well, so
        // keeping the key down jumps on landing.
        handleFireInput(fireHeld ? changed : pressed);
        if ((changed & (CommandMidlet.rightKeyMask | CommandMidlet.leftKeyMask)) != 0) {
          setPhase(1);
          if (!jumping) {
            facingLeft = (changed & CommandMidlet.rightKeyMask) != 0;
          }
        } else if (velocityX != 0) {
          // Deceleration: with step 96, velocityX 200 becomes 104, then 8, which inRange puts
          // within ±95, so it is zeroed rather than flipping sign.
          moveStep = blockFrameAt(worldX) == 4 && grounded ? 48 : 96;
          if (GameApp.toggles[0] && grounded) {
            moveStep <<= 1;
          }
          velocityX -= velocityX > 0 ? moveStep : -moveStep;
          if (FixedMath.inRange(-moveStep + 1, velocityX, moveStep - 1)) {
            velocityX = 0;
          }
        }
        break;
      case 1:
        handleRunInput(pressed);
        handleFireInput(fireHeld ? changed : pressed);
        if ((changed & (CommandMidlet.rightKeyMask | CommandMidlet.leftKeyMask)) == 0) {
          setPhase(0);
        } else {
          if (!jumping) {
            facingLeft = (changed & CommandMidlet.rightKeyMask) != 0;
          }
          // Acceleration is clamped to ±1728 per frame. Right adds positive velocity.
          moveStep = blockFrameAt(worldX) == 4 && grounded ? 96 : 192;
          velocityX += (changed & CommandMidlet.rightKeyMask) != 0 ? moveStep : -moveStep;
          if (velocityX > 1728) {
            velocityX = 1728;
          } else if (velocityX < -1728) {
            velocityX = -1728;
          }
        }
        break;
      case 2:
        handleRunInput(pressed);
        handleFireInput(fireHeld ? changed : pressed);
        if ((changed & CommandMidlet.rightKeyMask) != 0) {
          setPhase(3);
        } else if ((changed & CommandMidlet.leftKeyMask) != 0) {
          setPhase(4);
        } else {
          // Powered phases hold a fixed speed: 1152 with no input, 1920 with right, 384 with left.
          velocityX = 1152;
        }
        break;
      case 3:
        handleRunInput(pressed);
        handleFireInput(fireHeld ? changed : pressed);
        if ((changed & CommandMidlet.rightKeyMask) == 0) {
          setPhase((changed & CommandMidlet.leftKeyMask) != 0 ? 4 : 2);
        } else {
          velocityX = 1920;
        }
        break;
      case 4:
        handleRunInput(pressed);
        handleFireInput(fireHeld ? changed : pressed);
        if ((changed & CommandMidlet.rightKeyMask) != 0) {
          setPhase(3);
        } else if ((changed & CommandMidlet.leftKeyMask) == 0) {
          setPhase(2);
        } else {
          velocityX = 384;
        }
        break;
      case 5:
        // bounceOff zeroes timer, so after eight updates control returns in phase 0 with a small
        // rightward drift.
        if (timer == 8) {
          setPhase(0);
          velocityX = 96;
          velocityY = 0;
        }
        break;
    }
    // Powered play is cut off past 0x1C4000 on every fourth stage, with no health loss because hit
    // is false.
    if (powered && stage % 4 == 3 && worldX > 0x1C4000) {
      bounceOff(false);
    }
    moveByVelocity();
    if (worldX > maxPosition) {
      maxPosition = worldX;
    }
    // Ground handling is skipped once gone, so death arcs fall through the level.
    if (!gone) {
      // pinned survives only while on a platform or with ground at or above the feet.
      pinned &= grounded2 || groundYChecked(worldX) <= bottom;
      // The first frame off a platform clears grounded and a later one clears grounded2.
      if (grounded2 && groundYChecked(worldX) > bottom) {
        if (grounded) {
          grounded = false;
        }
        else {
          grounded2 = false;
        }
      }
      adjustPosition();
    }
    // Keeps the player from leaving the left edge of the camera view.
    if (worldX < cameraX + FixedMath.toFixed(16) * 3 / 4) {
      velocityX = 0;
      setPosition(cameraX + FixedMath.toFixed(16) * 3 / 4, worldY);
    }
    // Gravity is added after collision, so the next move uses it.
    velocityY += 0x300;
    if (worldY > cameraY + FixedMath.toFixed(280) * 3 / 4) {
      startFallDeath();
    }
    // Drain is 12 per frame, or 8 with toggles[0], tripled when fast; from 6144 at 12 per frame
    // health lasts 512 frames.
    if (!gone && active && addHealth((GameApp.toggles[0] ? -8 : -12) * (fast ? 3 : 1)) == 0) {
      startFallDeath();
    }
  }
  
  /**
   * jumping marks a short spawn action: set on the frame spawnFromPlayer succeeds, it clears after
   * three more calls when stepCount reaches 3.
   */
  void handleRunInput(int pressed) {
    if (jumping) {
      stepCount++;
      jumping = stepCount != 3;
    }
    else if (running && (pressed & CommandMidlet.fireKeyMask) != 0 && spawnFromPlayer(GameApp.extras)) {
      stepCount = 0;
      jumping = true;
      GameApp.playSfx(0, 24);
    }
  }
  void handleFireInput(int input) {
    // Grounded: jump with -0xF00 and clear the buffered press. Airborne: record it in fireHeld,
    // which only a grounded jump or resetFlags clears.
    if ((input & 0x1104) != 0) {
      if (grounded) {
        velocityY = -0xF00;
        grounded = false;
        fireHeld = false;
        GameApp.playSfx(0, 20);
      }
      else {
        fireHeld = true;
      }
    }
  }
  /**
   * Resolves terrain after moving. A nonzero turn handles the leading edge as a wall, a ledge to
   * land on or a bump from below; zero snaps the feet to the ground under worldX, left or right as
   * groundEdge selects.
   */
  void adjustPosition() {
    int turn = turnDirection();
    int groundEdge = groundFlags();
    int nextLeft = groundYChecked(left);
    int nextRight = groundYChecked(right);
    // True once velocityY holds at least one frame of gravity, so bumps only count while rising or
    // near the peak.
    boolean falling = velocityY >= 0x300;
    if (turn > 0) {
      if (groundEdge == 2) {
        // bottom - velocityY estimates the feet before the vertical move; if already grounded or
        // at or below the ledge, it is a wall and x snaps so the right edge sits one unit before
        // the quarter-cell boundary.
        if (grounded || bottom - velocityY >= nextRight) {
          velocityX = 0;
          setPosition(
            FixedMath.quarterToFixed(FixedMath.fixedToQuarter(right)) - halfWidth - 1,
            worldY
          );
        }
        else {
          // Ground behind the right edge lies lower than the ledge while moving right and not
          // falling, so the player struck it from below.
          if (velocityX > 0 && groundYChecked(
            right - velocityX
          ) > nextRight && !falling) {
            bounceOff(true);
          }
          else {
            velocityY = 0;
            setPosition(worldX, nextRight - halfHeight);
            grounded = true;
          }
        }
      } else if (!grounded && bottom - velocityY < nextRight && velocityX > 0 && groundYChecked(
        right - velocityX
      ) > nextRight && !falling) {
        bounceOff(true);
      }
      else {
        // Remaining case: stop both axes and stand on the ground at the snapped x.
        velocityY = 0;
        velocityX = 0;
        nextRight = FixedMath.quarterToFixed(FixedMath.fixedToQuarter(right)) - halfWidth - 1;
        setPosition(nextRight, 
          groundYChecked(nextRight) - halfHeight);
        grounded = true;
      }
    } else if (turn < 0) {
      if (groundEdge == 1) {
        // Mirror of the right side, snapping the left edge to just past the next quarter-cell
        // boundary.
        if (grounded || bottom - velocityY >= nextLeft) {
          velocityX = 0;
          setPosition(
            FixedMath.quarterToFixed(FixedMath.fixedToQuarter(left) + 1) + halfWidth,
            worldY
          );
        }
        else {
          if (velocityX < 0 && groundYChecked(
            left - velocityX
          ) > nextLeft && !falling) {
            bounceOff(true);
          }
          else {
            velocityY = 0;
            setPosition(worldX, nextLeft - halfHeight);
            grounded = true;
          }
        }
      } else if (!grounded && bottom - velocityY < nextLeft && velocityX < 0 && groundYChecked(
        left - velocityX
      ) > nextLeft && !falling) {
        bounceOff(true);
      }
      else {
        velocityY = 0;
        velocityX = 0;
        nextLeft = FixedMath.quarterToFixed(FixedMath.fixedToQuarter(left) + 1) + halfWidth;
        setPosition(nextLeft, 
          groundYChecked(nextLeft) - halfHeight);
        grounded = true;
      }
    } else {
      if (groundEdge == 0) {
        grounded = false;
      }
      else {
        // Platforms in state 112 set pinned, which stops this snap to terrain.
        if (!pinned) {
          setPosition(worldX, 
            groundYChecked(
              (groundEdge == 3) ? worldX : ((groundEdge == 1) ? left : right)
            ) - halfHeight
          );
          // Ground met while rising is a head bump that knocks back with damage.
          if (grounded || velocityY > 0) {
            velocityY = 0;
          }
          else {
            bounceOff(true);
          }
          grounded = true;
        } 
      }
    }
  }
  void bounceOff(boolean hit) {
    if (FixedMath.debugEnabled) {
      return;
    }
    // Ignored while in phase 5, so repeated contacts during one knockback cost health only once.
    if (gone || subState == 5) {
      return;
    }
    timer = 0;
    stepCount = 0;
    jumping = false;
    powered = false;
    setPhase(5);
    // The knockback always pushes right and upward, whatever the facing.
    velocityX = 576;
    velocityY = -0x900;
    if (hit && !GameApp.toggles[0]) {
      addHealth(-1024);
    }
    GameApp.playSfx(1, 17);
  }
  /**
   * Enemy death (phase 7), blocked by debugEnabled; active goes false so the health drain stops.
   */
  void startDeath() {
    if (FixedMath.debugEnabled) {
      return;
    }
    if (gone) {
      return;
    }
    timer = 0;
    gone = true;
    stepCount = 0;
    jumping = false;
    active = false;
    setPhase(7);
    velocityX = 0;
    velocityY = -0xC00;
  }
  /**
   * Unlike startDeath, it ignores debugEnabled, so falling below the view or running out of health
   * still ends play.
   */
  void startFallDeath() {
    if (gone) {
      return;
    }
    timer = 0;
    gone = true;
    stepCount = 0;
    jumping = false;
    active = false;
    setPhase(6);
    velocityX = 0;
    velocityY = -0xC00;
  }
  void updateObjects(Enemy[] objects) {
    if (!collidable) {
      return;
    }
    // Walks indices 191 down to 0, so objects must hold at least 192 entries.
    for (int i = 191; i >= 0; i--) {
      Enemy platform = objects[i];
      if (platform.type != 9 || !overlaps(platform)) continue;
      // Lands on a platform when descending (or already riding) with the old bottom above its old
      // top, on the spawn frame, or when airborne at frame start with the platform resting on
      // ground.
      if ((grounded2 || velocityY >= 0) && bottom - velocityY <= platform.top - platform.velocityY
        || grounded
        && jumping
        && stepCount == 0
        && platform.top >= worldY
        || !wasHolding
        && platform.bottom >= groundYChecked(platform.worldX)) {
        platform.engaged |= platform.state != 106;
        setPosition(worldX + platform.velocityX, platform.top - halfHeight);
        // At least 0x300 downward keeps contact as the platform moves.
        velocityY = (platform.velocityY > 0x300) ? platform.velocityY : 0x300;
        grounded = true;
        grounded2 = true;
        pinned = (platform.state == 112);
        if (pendingSpawn) {
          platform.setType(113, platform.worldX, worldY, false);
        }
      }
    }
    for (int i = 191; i >= 0; i--) {
      Enemy other = objects[i];
      // Any object closer ahead than its bonusAmount is engaged unless gone.
      if (worldX + other.bonusAmount > other.worldX) {
        other.engaged = !other.gone;
      }
      if (!overlaps(other)) continue;
      switch (other.type) {
        case 3:
          if (other.engaged && other.visible) {
            if (other.state == 55) {
              addLives(1);
              other.deactivate();
              attackKind++;
            } else {
              if (other.state == 46) {
                // OR-ing 0x1fff sets the low 13 bits, so health becomes at least 8191.
                if (health < 8191) {
                  addScore(scoreValues[other.scoreIndex]);
                  health |= 0x1fff;
                  other.setType(22 + (other.scoreIndex - 3), other.worldX, other.bottom - other.halfHeight, false);
                } else {
                  addScore(scoreValues[11]);
                  other.setType(30, other.worldX, other.bottom - other.halfHeight, false);
                } 
                continue;
              } 
              if (other.state == 31) {
                other.setType(43, other.worldX + FixedMath.cellToFixed(6), other.bottom - other.halfHeight + FixedMath.cellToFixed(7), false);
                continue;
              } 
              if (other.state == 56) {
                if (stage != 31) {
                  pendingSpawn = true;
                  other.deactivate();
                } 
                continue;
              } 
              if (FixedMath.inRange(32, other.state, 44)) {
                GameApp.playSfx(1, 18);
              } else if (FixedMath.inRange(45, other.state, 49)) {
                GameApp.playSfx(1, 19);
              } else if (FixedMath.inRange(50, other.state, 55)) {
                GameApp.playSfx(1, 22);
              } 
              // Every other pickup grants score and health scaled by shiftLeft8 before its own
              // effect.
              addScore(scoreValues[other.scoreIndex]);
              addHealth(FixedMath.shiftLeft8(other.health));
              if (other.state == 48) {
                running = true;
                other.deactivate();
                continue;
              } 
              if (other.state == 49) {
                // Enters phase 2 at once, so update's powered speeds apply from the next frame.
                powered = true;
                setPhase(2);
                facingLeft = true;
              } 
              if (other.state == 50) {
                // One bit per level; bits repeat harmlessly.
                collectedKeys |= 1 << GameApp.level;
              }
              sprinting |= (other.state == 47);
              if (FixedMath.inRange(52, other.state, 55)) {
                attackKind++;
              } 
              // The pickup becomes a display object: scoreIndex 5 gives state 24.
              other.setType(22 + (other.scoreIndex - 3), other.worldX, other.bottom - other.halfHeight, false);
            } 
          } 
          break;
        case 4:
          other.subState = 1;
          break;
        case 5:
          // Launches the object once with the player's horizontal speed.
          if (!other.engaged) {
            other.engaged = true;
            other.velocityX = velocityX;
            other.velocityY = -0xBA0;
          } 
          break;
        case 7:
          if (!other.visible)
            continue; 
          // An object that reachedEnd knocks back without damage and becomes state 12.
          if (other.reachedEnd && other.state != 72) {
            bounceOff(false);
            other.setType(12, other.worldX, other.bottom, false);
            continue;
          } 
          if (autoWalking) {
            // Stomps while autoWalking walk through stompScores and stay on its last entry.
            addScore(scoreValues[stompScores[sequenceIndex]]);
            other.setType(13 + (stompScores[sequenceIndex] - 3), other.worldX, other.bottom - other.halfHeight, false);
            // Example: after the last entry, every further stomp scores
            // stompScores[stompScores.length - 1].
            if (sequenceIndex != stompScores.length - 1)
              sequenceIndex++; 
            GameApp.playSfx(1, 25);
            continue;
          } 
          // Powered contact defeats the enemy but still knocks back with damage.
          if (powered) {
            addScore(scoreValues[3]);
            bounceOff(true);
            other.setType(13, other.worldX, other.bottom - other.halfHeight, false);
            continue;
          } 
          if (other.state == 62) {
            bounceOff(true);
            if (GameApp.toggles[0])
              other.setType(11, other.worldX, other.bottom - other.halfHeight, false); 
            continue;
          } 
          if (other.state == 63 || other.state == 103 || other.state == 77) {
            startDeath();
            other.velocityX = 0;
            continue;
          } 
          // Any other enemy state is fatal.
          startFallDeath();
          break;
        case 8:
          // Only acts when not rising.
          if (velocityY < 0)
            continue; 
          if (other.state == 104) {
            // Airborne at frame start or on the spawn frame: the object turns to 105 and launches
            // the player with -0x1380.
            if ((!grounded2 && !wasHolding) || (grounded && jumping && stepCount == 0)) {
              other.setType(105, other.worldX, other.bottom - groundY(other.worldX, false), true);
              setPosition(worldX, other.top - halfHeight + 768);
              velocityY = -0x1380;
              GameApp.playSfx(1, 21);
              continue;
            } 
            if (!grounded) {
              setPosition(worldX, other.top - halfHeight + 768);
              velocityY = 0;
              grounded = true;
              grounded2 = true;
            } 
            continue;
          } 
          // Otherwise the first landing turns it to 104 and stands the player on it, sunk by 768.
          if ((!grounded2 && !grounded) || (grounded && jumping && stepCount == 0)) {
            other.setType(104, other.worldX, other.bottom - groundY(other.worldX, false), true);
            setPosition(worldX, other.top - halfHeight + 768);
            velocityY = 0;
            grounded = true;
            grounded2 = true;
          } 
          break;
      } 
    } 
  }
  
  void addScore(int amount) {
    score += amount;
    if (score > 9999990) {
      score = 9999990;
    }
    // Each threshold crossed grants a life; 25000 plus 100000 crosses 30000 and 120000, giving
    // two.
    if (score >= 300000 && score - amount < 300000) {
      addLives(1);
    }
    if (score >= 210000 && score - amount < 210000) {
      addLives(1);
    }
    if (score >= 120000 && score - amount < 120000) {
      addLives(1);
    }
    if (score >= 30000 && score - amount < 30000) {
      addLives(1);
    }
  }
  /**
   * Only gains play the sound; there is no upper cap.
   */
  void addLives(int amount) {
    lives += amount;
    if (amount > 0) {
      GameApp.playSfx(1, 12);
    }
  }
  /**
   * Converts health in chunks of shiftLeft8(1) at 10000 points per 8000 health; callers can repeat
   * until it returns 0 once health is empty.
   */
  int computeTimeBonus() {
    int bonus;
    if (health > 8000) {
      health = 8000;
    }
    if (health < FixedMath.shiftLeft8(1)) {
      bonus = health * 10000 / 8000;
      health = 0;
    }
    else {
      bonus = FixedMath.shiftLeft8(1) * 10000 / 8000;
      addHealth(-FixedMath.shiftLeft8(1));
    }
    return bonus;
  }
  
  void render() {
    if (jumping) {
      if (powered) {
        // Offsets net to zero: +12, −16 and +4 restore worldY after drawing the body and upper
        // frame.
        worldX += FixedMath.toFixed(1) * 3 / 4;
        worldY += FixedMath.toFixed(12) * 3 / 4;
        drawFrame(133);
        worldX -= FixedMath.toFixed(1) * 3 / 4;
        worldY -= FixedMath.toFixed(16) * 3 / 4;
        drawFrame((stepCount == 0) ? 156 : 157);
        worldY += FixedMath.toFixed(4) * 3 / 4;
      } else {
        drawFrame((stepCount == 0) ? 141 : 142);
      } 
    } else if (!grounded && !grounded2 && subState != 5 && !gone) {
      if (powered) {
        worldY += FixedMath.toFixed(12) * 3 / 4;
        drawFrame(133);
        worldY -= FixedMath.toFixed(16) * 3 / 4;
        drawFrame(155);
        worldY += FixedMath.toFixed(4) * 3 / 4;
      } else {
        drawFrame(140);
      } 
    } else {
      switch (subState) {
        case 0:
          // Idle frames alternate every four ticks.
          drawFrame(0x87 + (timer >> 2 & 0x1));
          break;
        case 1:
          // Eight of every 128 ticks show frame 158 when facing left.
          if (facingLeft && timer % 128 >= 120) {
            drawFrame(158);
            break;
          }
          drawFrame(0x89 + (timer & 0x3));
          break;
        case 2:
        case 3:
          worldY += FixedMath.toFixed(12) * 3 / 4;
          drawFrame(133);
          worldY -= FixedMath.toFixed(16) * 3 / 4;
          drawFrame(0x97 + (timer >> 1 & 0x1));
          worldY += FixedMath.toFixed(4) * 3 / 4;
          break;
        case 4:
          worldY += FixedMath.toFixed(12) * 3 / 4;
          drawFrame(134);
          worldY -= FixedMath.toFixed(16) * 3 / 4;
          drawFrame(0x99 + (timer >> 1 & 0x1));
          worldY += FixedMath.toFixed(4) * 3 / 4;
          break;
        case 5:
          // Frame 145 or 146 by facing for five ticks, then 140.
          drawFrame((timer >= 5) ? 140 : (facingLeft ? 145 : 146));
          break;
        case 6:
          drawFrame(((timer & 0x2) == 0) ? 143 : 144);
          break;
        case 7:
          // Frame 147 while rising, then 148 and 149 alternate every two ticks.
          drawFrame((velocityY <= 0) ? 147 : ((timer & 0x2) == 0) ? 148 : 149);
          break;
        case 8:
          drawFrame((timer < 4) ? 140 : 150);
          break;
      } 
    } 
  }
}
