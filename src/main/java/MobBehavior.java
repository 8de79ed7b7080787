/**
 * Chooses and drives unit movement by setting aiKeys bits that ActiveState reads each tick.
 * decide() rolls a percent against a cumulative threshold table picked by typeId, then sets
 * moveStyle and route fields (aimX, aimY, aimDirX, aimDirY, routeLeg, level) on the unit. The
 * per-style handlers steer toward those aims and then call decide() again or call finishSegment(),
 * which switches to moveStyle 4. In that style updateCarry() presses the action bit and restarts
 * with a wander. Positions pass through static scratch fields that every loadPositions() call
 * overwrites for whichever unit it was given, so each method reloads them before reading.
 */
public final class MobBehavior {

    // ---- Thresholds for decide() ----
    private static final int[] thresholdsIdle = {30, 50, 60, 100, 0, 0, 0};
    /**
     * Each table is cumulative: decide() takes the first branch whose entry exceeds the roll. With
     * this chase table a roll of 70 fails 30, 40 and 60 and lands in the index 3 branch, the
     * follow setup.
     */
    private static final int[] thresholdsChase = {30, 40, 60, 80, 100, 0, 0};
    /**
     * Entries 1 and 2 are both 30, so a roll that fails index 1 also fails index 2, and the plain
     * idle branch is never picked with this table.
     */
    private static final int[] thresholdsAlert = {10, 30, 30, 50, 90, 100, 0};
    /**
     * Used only by handleAlert(), in bands of 25. The last band is the else branch, so any roll of
     * 75 or more lands there.
     */
    private static final int[] thresholdsFlee = {25, 50, 75, 100};
    /**
     * Set afresh at the start of every decide() call.
     */
    private static int[] activeThresholds;

    // ---- Scratch variables ----
    private static int ownX;
    /**
     * Scratch coordinates are world values shifted right by 10, the scale compared against
     * tileWidth and tileHeight. The own fields hold the unit's position and the target fields hold
     * the player's.
     */
    private static int ownY;
    private static int targetX;
    private static int targetY;
    /**
     * Written by computeRoute() when the unit already shares the player's X or Y, and read by
     * decide() right after that call.
     */
    private static boolean alignedX;
    private static boolean alignedY;

    // ---- Decision engine ----

    public static void decide(GameUnit mob) {
        // Clearing stillTicks first restarts the count that ActiveState uses to force the next
        // decide().
        mob.clearStillTicks();
        mob.stuckDirection = 0;

        // Types not listed in the switch keep the idle table.
        activeThresholds = thresholdsIdle;
        switch (mob.typeId) {
            case 114:
            case 116:
            case 176:
            case 177:
                activeThresholds = thresholdsIdle;
                break;
            case 137:
            case 199:
                activeThresholds = thresholdsAlert;
                break;
            case 165:
            case 166:
            case 167:
                activeThresholds = thresholdsChase;
                break;
        }

        int roll = RandomUtil.randomPercent();

        if (roll < activeThresholds[0]) {
            mob.moveStyle = 1;
            // The low bit of a second roll picks the route kind; for route kind 0 a third roll
            // picks the leg order.
            if ((RandomUtil.randomPercent() & 1) == 0) {
                mob.routeKind = 0;
                if ((RandomUtil.randomPercent() & 1) == 0) {
                    mob.legOrder = 0;
                    computeRoute(mob);
                    // With legOrder 0, leg 1 is the X leg, and a unit already sharing X starts on
                    // the Y leg. If both axes are shared, finishSegment() moves to carry at once,
                    // except for summoners, which stay in moveStyle 1.
                    mob.routeLeg = 1;
                    if (alignedX && alignedY) {
                        finishSegment(mob);
                    } else {
                        if (alignedX) {
                            mob.routeLeg = 2;
                        }
                        mob.clearStillTicks();
                    }
                } else {
                    mob.legOrder = 1;
                    computeRoute(mob);
                    mob.routeLeg = 1;
                    if (alignedX && alignedY) {
                        finishSegment(mob);
                    } else {
                        // When the Y leg comes first (legOrder 1), alignment on Y skips
                        // straight to the X leg.
                        if (alignedY) {
                            mob.routeLeg = 2;
                        }
                        mob.clearStillTicks();
                    }
                }
            } else {
                mob.routeKind = 1;
                mob.routeLeg = 1;
                // This is a dash three tiles past the target on X. aimX holds the end X in
                // pixels and aimDirX holds the direction.
                loadPositions(mob);
                mob.aimY = targetY;
                // aimDirY 3 means the player is below (larger Y) and 2 means above; an equal Y
                // counts as above.
                if (ownY < targetY) {
                    mob.aimDirY = 3;
                } else {
                    mob.aimDirY = 2;
                }
                if (ownX < targetX) {
                    // Example: with targetX 200 and tileWidth 16, the end point is 248.
                    mob.aimX = targetX + 3 * GameUnit.world.tileWidth;
                    mob.aimDirX = 1;
                } else {
                    mob.aimX = targetX - 3 * GameUnit.world.tileWidth;
                    mob.aimDirX = 0;
                }
                {
                    // Stop just short of the first blocked tile between the target and the end point
                    int tileX = targetX / GameUnit.world.tileWidth;
                    // Rightward trace with tileWidth 16: targetX 200 gives tileX 12, and aimX 248
                    // gives limitTile 15. If tile 14 in the player's row reads -1, aimX becomes
                    // 223, one unit left of that tile.
                    int limitTile = mob.aimX / GameUnit.world.tileWidth;
                    int row = targetY / GameUnit.world.tileHeight;
                    if (tileX <= limitTile) {
                        for (int col = tileX; col <= limitTile; col++) {
                            if (GameUnit.world.tileAt(col, row, mob) == -1) {
                                mob.aimX = col * GameUnit.world.tileWidth - 1;
                                mob.clearStillTicks();
                                return;
                            }
                        }
                    } else {
                        // Leftward trace with tileWidth 16: targetX 200 and aimX 152 scan tiles 12
                        // down to 9, and a blocked tile 10 sets aimX to 176.
                        for (int col = tileX; col >= limitTile; col--) {
                            if (GameUnit.world.tileAt(col, row) == -1) {
                                // When scanning left, the end X is set to the first pixel past the
                                // right edge of the blocked tile.
                                mob.aimX = (col + 1) * GameUnit.world.tileWidth;
                                mob.clearStillTicks();
                                return;
                            }
                        }
                    }
                }
                mob.clearStillTicks();
            }
        } else if (roll < activeThresholds[1]) {
            // Wander sets moveStyle 2 with a random axis, which is handled by updateAttackAim().
            startWander(mob);
        } else if (roll < activeThresholds[2]) {
            // moveStyle 0 idles until checkTimeout() sees 10 still ticks.
            mob.moveStyle = 0;
            mob.playIdle();
        } else if (roll < activeThresholds[3]) {
            // Summoner and shield types take a second roll in handleAlert() instead of following.
            if (mob.isSummonerType() || mob.isShieldType()) {
                handleAlert(mob);
            } else {
                // moveStyle 3 runs updateFollow(), which branches on level: startRest() sets 0 for
                // orientation tracking, and startPatrol() sets 1 or 3 for the approach.
                mob.moveStyle = 3;
                loadPositions(mob);
                if (mob.isThug()) {
                    // comboVariant is also read by ActiveState to choose the task for types 176
                    // and 177 when the action bit fires.
                    mob.pickComboVariant();
                    if (mob.comboVariant == 2) {
                        startPatrol(mob);
                    } else {
                        mob.aimX = targetX;
                        mob.aimY = targetY;
                        startRest(mob);
                    }
                } else if (mob.isTrooper()) {
                    startPatrol(mob);
                } else {
                    mob.aimX = targetX;
                    mob.aimY = targetY;
                    startRest(mob);
                }
            }
        } else if (roll < activeThresholds[4]) {
            if (mob.isSummonerType() || mob.isShieldType()) {
                handleAlert(mob);
            } else {
                startPatrol(mob);
            }
        } else if (roll < activeThresholds[5]) {
            // With the alert table this band covers rolls 90 to 99; the other tables hold 0 at
            // index 5.
            if (mob.isSummonerType() || mob.isShieldType()) {
                handleAlert(mob);
            } else {
                mob.moveStyle = 0;
                mob.playIdle();
            }
        }
    }

    private static void handleAlert(GameUnit mob) {
        // Units that are dead, have corpseFlag set or are removed get no new behaviour.
        if (mob.dead || mob.corpseFlag || mob.isRemoved()) return;
        // A summoner changes to state 45 for any roll under 75. Other units rest or patrol, and
        // moveStyle 3 is set after the helper so updateFollow() runs.
        int roll = RandomUtil.randomPercent();
        if (roll < thresholdsFlee[0]) {
            if (mob.isSummonerType()) {
                mob.changeState(45);
            } else {
                startRest(mob);
                mob.moveStyle = 3;
            }
        } else if (roll < thresholdsFlee[1]) {
            if (mob.isSummonerType()) {
                mob.changeState(45);
            } else {
                startPatrol(mob);
                mob.moveStyle = 3;
            }
        } else if (roll < thresholdsFlee[2]) {
            if (mob.isSummonerType()) {
                mob.changeState(45);
            } else {
                startPatrol(mob);
                mob.moveStyle = 3;
            }
        } else {
            // In the last band a summoner changes to state 47 when canSpawn() allows; otherwise
            // decide() starts over and may land back here. A shield unit follows with level 2, and
            // any other unit keeps its current style.
            if (mob.isSummonerType()) {
                if (GameUnit.canSpawn()) {
                    mob.changeState(47);
                } else {
                    decide(mob);
                }
            } else if (mob.isShieldType()) {
                mob.level = 2;
                mob.resetIdleCount();
                mob.clearStillTicks();
                mob.moveStyle = 3;
            }
        }
    }

    // ---- Movement style handlers ----

    public static void checkTimeout(GameUnit mob) {
        // stillTicks reaches 10 before ActiveState's limit of 15, so an idling unit re-decides
        // after 10 ticks.
        if (mob.stillTicks >= 10) {
            mob.clearStillTicks();
            decide(mob);
        }
    }

    /**
     * Drives the two-leg move set up by decide(). routeLeg 1 is the first leg and 2 is the
     * second. aiKeys bits 32/64/128/256 request right/left/down/up movement.
     */
    public static void updateMovePhase(GameUnit mob) {
        // In route kind 0, an X leg ends when the unit is within three tile widths of the player
        // (isXClose) or has already passed aimX in the aimDirX direction. A Y leg ends within half
        // a tile height. Keys are assigned here, replacing any bits already in aiKeys.
        switch (mob.routeKind) {
            case 0:
                switch (mob.legOrder) {
                    case 0:
                        loadPositions(mob);
                        if (mob.routeLeg == 1) {
                            if (isXClose(mob)) {
                                mob.routeLeg = 2;
                            } else {
                                if (ownX < mob.aimX) {
                                    if (mob.aimDirX == 0) {
                                        mob.routeLeg = 2;
                                    } else {
                                        mob.aiKeys = 32;
                                    }
                                } else {
                                    if (mob.aimDirX == 1) {
                                        mob.routeLeg = 2;
                                    } else {
                                        mob.aiKeys = 64;
                                    }
                                }
                            }
                        } else if (mob.routeLeg == 2) {
                            // Ending the Y leg calls decide() rather than finishSegment(), so this
                            // leg order does not reach carry from here.
                            if (isYClose(mob)) {
                                decide(mob);
                            } else {
                                if (ownY < mob.aimY) {
                                    if (mob.aimDirY == 2) {
                                        decide(mob);
                                    } else {
                                        mob.aiKeys = 128;
                                    }
                                } else {
                                    if (mob.aimDirY == 3) {
                                        decide(mob);
                                    } else {
                                        mob.aiKeys = 256;
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        loadPositions(mob);
                        if (mob.routeLeg == 1) {
                            if (isYClose(mob)) {
                                mob.routeLeg = 2;
                            } else {
                                if (ownY < mob.aimY) {
                                    if (mob.aimDirY == 2) {
                                        mob.routeLeg = 2;
                                    } else {
                                        mob.aiKeys = 128;
                                    }
                                } else {
                                    if (mob.aimDirY == 3) {
                                        mob.routeLeg = 2;
                                    } else {
                                        mob.aiKeys = 256;
                                    }
                                }
                            }
                        } else if (mob.routeLeg == 2 && !isXClose(mob)) {
                            if (ownX < mob.aimX) {
                                if (mob.aimDirX != 0) {
                                    mob.aiKeys = 32;
                                }
                            } else if (mob.aimDirX != 1) {
                                mob.aiKeys = 64;
                            }
                        }
                        break;
                }
                break;
            // This is the dash set up by decide(). Movement bits are OR-ed into existing aiKeys
            // bits here, not assigned.
            case 1:
                // The dash ignores isXClose and runs all the way to aimX. After the Y leg reaches
                // aimY, facing toggles (any value other than 0 becomes 0) and finishSegment()
                // starts carry.
                loadPositions(mob);
                if (mob.routeLeg == 1) {
                    if (mob.aimDirX == 1) {
                        if (ownX >= mob.aimX) {
                            mob.routeLeg = 2;
                        } else {
                            mob.aiKeys = mob.aiKeys | 0x20;
                        }
                    } else {
                        if (ownX <= mob.aimX) {
                            mob.routeLeg = 2;
                        } else {
                            mob.aiKeys = mob.aiKeys | 0x40;
                        }
                    }
                } else if (mob.routeLeg == 2) {
                    if (mob.aimDirY == 3) {
                        if (ownY >= mob.aimY) {
                            if (mob.facing == 0) {
                                mob.facing = 1;
                            } else {
                                mob.facing = 0;
                            }
                            finishSegment(mob);
                        } else {
                            mob.aiKeys = mob.aiKeys | 0x80;
                        }
                    } else {
                        if (ownY <= mob.aimY) {
                            if (mob.facing == 0) {
                                mob.facing = 1;
                            } else {
                                mob.facing = 0;
                            }
                            finishSegment(mob);
                        } else {
                            mob.aiKeys = mob.aiKeys | 0x100;
                        }
                    }
                }
                break;
        }
    }

    public static void updateAttackAim(GameUnit mob) {
        // Positions are reloaded each tick, so the flee direction follows the player as it moves.
        loadPositions(mob);
        // wanderAxis picks the axis. Movement is away from the target on that axis: left when the
        // target is to the right, and up when the target is below.
        switch (mob.wanderAxis) {
            case 0:
                if (ownX < targetX) {
                    mob.aiKeys = mob.aiKeys | 0x40;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x20;
                }
                break;
            case 1:
                if (ownY < targetY) {
                    mob.aiKeys = mob.aiKeys | 0x100;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x80;
                }
                break;
        }
        if (mob.stillTicks > 15) {
            decide(mob);
        }
    }

    public static void updateFollow(GameUnit mob) {
        // Only levels 0 to 3 act; any other level leaves aiKeys untouched.
        switch (mob.level) {
            case 0:
                updateOrientation(mob);
                break;
            case 1:
            case 2:
            case 3:
                loadPositions(mob);
                // aimY is refreshed only every fifth frame, so the Y goal can lag the player by up
                // to four frames.
                if (Effects.getInstance().frameCount % 5 == 0) {
                    mob.aimY = targetY;
                }
                // Horizontal steps toward the player are pressed only while the unit's own
                // position is not blocked.
                if (!GameUnit.world.isBlocked(mob.worldX >> 10, mob.worldY >> 10)) {
                    if (ownX - targetX > 0) {
                        mob.aiKeys = mob.aiKeys | 0x40;
                    } else {
                        mob.aiKeys = mob.aiKeys | 0x20;
                    }
                }
                // With tileHeight 16 the tolerance is 8. Ending within 8 of the player or of the
                // lagging aimY calls finishSegment(); otherwise the unit moves toward aimY.
                if (Math.abs(ownY - targetY) < GameUnit.world.tileHeight >> 1) {
                    finishSegment(mob);
                } else if (Math.abs(ownY - mob.aimY) < GameUnit.world.tileHeight >> 1) {
                    finishSegment(mob);
                } else {
                    if (ownY < mob.aimY) {
                        mob.aiKeys = mob.aiKeys | 0x80;
                    } else {
                        mob.aiKeys = mob.aiKeys | 0x100;
                    }
                }
                break;
        }
    }

    public static void updateOrientation(GameUnit mob) {
        // On other frames only the positions reload, so the keys steer toward a possibly stale aim
        // while the dead zones measure against the live player.
        if (Effects.getInstance().frameCount % 5 == 0) {
            syncTargetToPlayer(mob);
            // With tileWidth 16, the X dead zone is 8 and the Y dead zone is 4.
            if (Math.abs(ownX - targetX) > GameUnit.world.tileWidth >> 1) {
                if (ownX < mob.aimX) {
                    mob.aiKeys = mob.aiKeys | 0x20;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x40;
                }
            }
            // The Y dead zone is a quarter of tileWidth (not tileHeight), while the X dead zone is
            // half of tileWidth.
            if (Math.abs(ownY - targetY) > GameUnit.world.tileWidth >> 2) {
                if (ownY < mob.aimY) {
                    mob.aiKeys = mob.aiKeys | 0x80;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x100;
                }
            }
        } else {
            loadPositions(mob);
            if (Math.abs(ownX - targetX) > GameUnit.world.tileWidth >> 1) {
                if (ownX < mob.aimX) {
                    mob.aiKeys = mob.aiKeys | 0x20;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x40;
                }
            }
            if (Math.abs(ownY - targetY) > GameUnit.world.tileWidth >> 2) {
                if (ownY < mob.aimY) {
                    mob.aiKeys = mob.aiKeys | 0x80;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x100;
                }
            }
        }
        // isAligned() allows up to three tile widths on X, far more than the X dead zone, so carry
        // can start on a tick where X keys were still pressed.
        if (isAligned(mob)) {
            finishSegment(mob);
        }
    }

    public static void syncTargetToPlayer(GameUnit mob) {
        loadPositions(mob);
        // Copies the live player position into the unit's aim.
        mob.aimX = targetX;
        mob.aimY = targetY;
    }

    public static void updateCarry(GameUnit mob) {
        // Carry logic runs only while actionPending is set by finishSegment().
        if (mob.actionPending) {
            // The unit first closes in on the player on X while its position is not blocked. Once
            // blocked and no longer idle-short, it fires if canActAgain() allows; otherwise it
            // plays idle and retries next tick.
            if (mob.isIdleShort()) {
                mob.idleCount++;
            }
            if (!GameUnit.world.isBlocked(mob.worldX >> 10, mob.worldY >> 10)) {
                if (mob.worldX - GameUnit.world.player.worldX > 0) {
                    mob.aiKeys = mob.aiKeys | 0x40;
                } else {
                    mob.aiKeys = mob.aiKeys | 0x20;
                }
            } else if (!mob.isIdleShort()) {
                if (mob.canActAgain()) {
                    // ActiveState reads bit 16 later in this same tick to pick the next task, and
                    // the unit leaves carry for a wander.
                    mob.aiKeys = mob.aiKeys | 0x10;
                    mob.actionPending = false;
                    startWander(mob);
                    mob.lastActionFrame = Effects.getInstance().frameCount;
                } else {
                    mob.playIdle();
                }
            }
        }
    }

    // ---- Helpers ----

    public static void startWander(GameUnit mob) {
        mob.moveStyle = 2;
        // Both branches clear stillTicks, so the wander starts a fresh count toward ActiveState's
        // limit.
        if ((RandomUtil.randomPercent() & 1) == 0) {
            mob.wanderAxis = 0;
            mob.clearStillTicks();
        } else {
            mob.wanderAxis = 1;
            mob.clearStillTicks();
        }
    }

    private static void startRest(GameUnit mob) {
        // Level 0 makes updateFollow() track the player through updateOrientation().
        mob.level = 0;
        mob.resetIdleCount();
        mob.clearStillTicks();
    }

    private static void startPatrol(GameUnit mob) {
        loadPositions(mob);
        mob.aimX = targetX;
        mob.aimY = targetY;
        // updateFollow() handles levels 1 and 3 alike, and the aim starts at the player's current
        // position.
        if ((RandomUtil.randomPercent() & 1) == 0) {
            mob.level = 1;
        } else {
            mob.level = 3;
        }
        mob.resetIdleCount();
        mob.clearStillTicks();
    }

    private static void loadPositions(GameUnit mob) {
        // Shifting by 10 divides by 1024, rounding toward negative infinity: worldX 204800 gives
        // 200.
        ownX = mob.worldX >> 10;
        ownY = mob.worldY >> 10;
        targetX = GameUnit.world.player.worldX >> 10;
        targetY = GameUnit.world.player.worldY >> 10;
    }

    private static void computeRoute(GameUnit mob) {
        loadPositions(mob);
        // The range is two tile heights, doubled again for troopers. With tileHeight 16 that is 32, or
        // 64 for a trooper.
        int range = GameUnit.world.tileHeight << 1;
        if (mob.isTrooper()) {
            range <<= 1;
        }
        // The clamped X is the X goal; the Y goal is the target Y.
        Effects.setRange(ownX, ownY, targetX - (range >> 1), range);
        // Effects.setRange() leaves its answer in the static Effects.rangeResult, which is read
        // right after the call.
        mob.aimX = Effects.rangeResult;
        mob.aimY = targetY;
        // Both flags reset on each call. When a coordinate is equal, its aimDir keeps the value
        // from an earlier route.
        alignedX = false;
        alignedY = false;
        // aimDirX 1 is rightward and 0 leftward; aimDirY 3 is downward and 2 upward.
        if (ownX < targetX) {
            mob.aimDirX = 1;
        } else if (ownX > targetX) {
            mob.aimDirX = 0;
        } else {
            alignedX = true;
        }
        if (ownY < targetY) {
            mob.aimDirY = 3;
        } else if (ownY > targetY) {
            mob.aimDirY = 2;
        } else {
            alignedY = true;
        }
    }

    public static final boolean isAligned(GameUnit mob) {
        loadPositions(mob);
        int dx = ownX - targetX;
        int dy = ownY - targetY;
        // With tileWidth and tileHeight 16, a dx of up to 48 and a dy under 8 count as aligned.
        if (Math.abs(dx) <= 3 * GameUnit.world.tileWidth) {
            return Math.abs(dy) < GameUnit.world.tileHeight >> 1;
        }
        return false;
    }

    private static final boolean isXClose(GameUnit mob) {
        loadPositions(mob);
        // The X bound is inclusive, unlike the strict Y bound in isYClose().
        return Math.abs(ownX - targetX) <= 3 * GameUnit.world.tileWidth;
    }

    private static final boolean isYClose(GameUnit mob) {
        loadPositions(mob);
        return Math.abs(ownY - targetY) < GameUnit.world.tileHeight >> 1;
    }

    private static void finishSegment(GameUnit mob) {
        // Summoners return early, so they never get actionPending or moveStyle 4 from here.
        if (mob.isSummonerType()) {
            return;
        }
        mob.resetIdleCount();
        mob.actionPending = true;
        mob.moveStyle = 4;
    }
}
