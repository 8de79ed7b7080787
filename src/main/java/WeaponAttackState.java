/**
 * Weapon attack state whose animations and shots depend on the unit's carry kind (the weapon held).
 */
public final class WeaponAttackState extends Task {
    /**
     * A copy of carryKind taken in start: 3 for the clubs, 4 and 5 for the bullet gun (first and
     * second hero), 6 for the missile gun, as World.heldPalette assigns; any other value makes
     * step return to task 1.
     */
    private int weaponKind;
    /**
     * The phase of the kind's sequence: 1 opening animation, 2 firing, 3 closing animation, 4 the
     * cooldown in which another press starts a volley. Kind 6 acts only on 2, and kind 3 ignores
     * it.
     */
    private int step;
    private int shots;
    /**
     * Cooldown ticks left in step 4. startCooldown sets 10 and the check follows the decrement, so
     * a press is seen on the next 10 ticks and the 11th tick closes.
     */
    private int timer;
    private boolean landed = false;
    /**
     * True when start found the weapon spent and chose the throw sequence instead of an attack.
     */
    private boolean throwing = false;
    /**
     * The throw origin of the first hero, with secondX/secondY for the second, read by
     * captureTarget; 0, 0 means not measured yet. start never clears them, so one measurement
     * serves every later throw.
     */
    private int targetX;
    private int targetY;
    private int secondX;
    private int secondY;

    public WeaponAttackState() {
        super(29, 3);
    }

    @Override
    public final void start() {
        int action;
        // The carry kind is sampled once here, so a change to it while the state runs does not
        // change which branch step follows.
        weaponKind = host.game.carryKind;
        if (hasUses()) {
            switch (weaponKind) {
                // Kinds 4 and 5 open with the same animation and differ only in the follow-up and
                // shot parameters chosen in step.
                case 4: action = host.game.isFirstPlayer() ? 36 : 45; break;
                case 5: action = host.game.isFirstPlayer() ? 36 : 45; break;
                case 6: action = host.game.isFirstPlayer() ? 41 : 50; break;
                case 3: action = host.game.isFirstPlayer() ? 10 : 41; break;
                // Any other kind plays animation 10 here, but step sends it back to task 1 on its
                // first tick.
                default: action = 10; break;
            }
            throwing = false;
            step = 1;
            // Kind 6 fires its only shot at once and jumps to step 2, which just waits for the
            // animation to finish.
            if (weaponKind == 6) {
                step = 2;
                host.game.shootAt(901, 23, 8, false);
                host.game.spendCarryUse();
            }
        } else {
            // With nothing available the state only plays the throw sequence that step handles
            // under the throwing flag; that path exists only for kind 3.
            action = host.game.isFirstPlayer() ? 11 : 42;
            throwing = true;
        }
        // The opening animation plays once, without looping, so that isAnimDone can end each step.
        host.game.playAnim(action, false);
        host.game.newAttackId();
        // Cleared so the first hit in the kind-3 swing runs spawnHitEffect and resetSkipFrames
        // once.
        landed = false;
    }

    @Override
    public final void stop() {
    }

    @Override
    public final Task step() {
        switch (weaponKind) {
            case 5:
                switch (step) {
                    // Kind 5, step 1: once the opening animation ends, the firing animation (39 or
                    // 48) starts and the first shot goes out.
                    case 1:
                        if (host.game.isAnimDone()) {
                            int anim = pickAction();
                            host.game.playAnim(anim, false);
                            step = 2;
                            host.game.shootAt(900, 22, 9, false);
                            // shots counts those already fired in this volley, so with the two
                            // repeats in step 2 one volley fires three shots.
                            shots = 1;
                            host.game.spendCarryUse();
                        }
                        break;
                    case 2:
                        if (host.game.isAnimDone()) {
                            if (shots < 3) {
                                shots++;
                                host.game.replayAnim();
                                // The last shot passes 23 where the others pass 22: shots goes 1
                                // -> 2 (22), then 2 -> 3 (23), and at 3 the volley is over.
                                if (shots == 3) {
                                    host.game.shootAt(900, 23, 9, false);
                                } else {
                                    host.game.shootAt(900, 22, 9, false);
                                }
                                host.game.spendCarryUse();
                            } else if (!hasUses()) {
                                int next = actionFor();
                                host.game.playAnim(next, false);
                                step = 3;
                            } else {
                                startCooldown();
                            }
                        }
                        break;
                    case 4:
                        // Cooldown: after 10 ticks with no press, the closing animation runs; a
                        // press of soft key 16 in time starts the next volley straight at step 2,
                        // with no opening animation.
                        timer--;
                        if (timer < 0) {
                            int next = actionFor();
                            host.game.playAnim(next, false);
                            step = 3;
                        } else if (SoftKeys.isActive(16)) {
                            int anim = pickAction();
                            host.game.playAnim(anim, false);
                            step = 2;
                            host.game.shootAt(900, 22, 9, false);
                            shots = 1;
                            host.game.spendCarryUse();
                        }
                        break;
                    case 3:
                        if (host.game.isAnimDone()) {
                            if (!hasUses()) {
                                // Bounces are cleared before the drop, so the spent weapon breaks
                                // when it lands, as World.dropHeld describes.
                                host.game.heldItem.clearBounces();
                                host.game.dropHeld();
                            }
                            return host.find(1);
                        }
                        break;
                }
                break;
            case 6:
                switch (step) {
                    // Kind 6 already fired in start; only the wait for its animation remains.
                    case 2:
                        if (host.game.isAnimDone()) {
                            if (!hasUses()) {
                                host.game.heldItem.clearBounces();
                                host.game.dropHeld();
                            }
                            return host.find(1);
                        }
                        break;
                }
                break;
            case 3:
                // The throw of a spent club: the wind-up (11, or 42 for the second hero) ends with
                // captureTarget, throwHeld and the follow-through (12 or 43), whose end returns to
                // task 1; the animation id tells the two phases apart.
                if (throwing) {
                    if (host.game.isFirstPlayer()) {
                        if (host.game.frame.anim.animId == 11) {
                            if (host.game.isAnimDone()) {
                                // captureTarget may play the measuring pose 13 to read its frame
                                // rect, and playAnimRaw(12) replaces that pose within the same
                                // tick.
                                captureTarget();
                                host.game.throwHeld(targetX, targetY);
                                host.game.playAnimRaw(12, false);
                            }
                        } else if (host.game.frame.anim.animId == 12 && host.game.isAnimDone()) {
                            return host.find(1);
                        }
                    } else if (host.game.isSecondPlayer()) {
                        int seqIdx;
                        if ((seqIdx = host.game.frame.anim.animId) == 42) {
                            if (host.game.isAnimDone()) {
                                captureTarget();
                                host.game.throwHeld(secondX, secondY);
                                host.game.playAnimRaw(43, false);
                            }
                        } else if (seqIdx == 43 && host.game.isAnimDone()) {
                            return host.find(1);
                        }
                    }
                } else if (host.game.isAnimDone()) {
                    return host.find(1);
                } else {
                    GameUnit victim;
                    if ((victim = host.game.pickTargetAhead()) != null) {
                        victim.lastAttacker = host.game;
                        // A non-zero result means the victim took action 23, and only then does
                        // the hit count.
                        if (0 != victim.tryAction(23)) {
                            GameUnit.knockBack(victim, 1);
                            // spawnHitEffect and the attacker's skip-frame reset run once per swing,
                            // while damage applies on every frame the victim is hit.
                            if (!landed) {
                                landed = true;
                                host.game.spawnHitEffect(victim, true, true);
                                host.game.resetSkipFrames();
                            }
                            // wearHeld and the damage run on every tick the victim is hit, unlike
                            // the effect above; the damage is waitTicks, which World.heldPalette
                            // sets to 100.
                            host.game.wearHeld();
                            victim.resetSkipFrames();
                            victim.takeHit(host.game, host.game.waitTicks);
                            GameUnit.markHit(host.game, victim);
                            World.onUnitHit(victim);
                        }
                    }
                }
                break;
            case 4:
                switch (step) {
                    case 1:
                        if (host.game.isAnimDone()) {
                            int anim = pickAction();
                            host.game.playAnim(anim, false);
                            step = 2;
                            // Kind 4 fires once per volley with parameter 10 and a true flag, and
                            // has no repeat loop.
                            host.game.shootAt(900, 22, 10, true);
                            shots = 1;
                            host.game.spendCarryUse();
                        }
                        break;
                    case 2:
                        // Kind 4 has no repeat: after its one shot the gun either closes when
                        // empty or enters the same cooldown as kind 5.
                        if (host.game.isAnimDone()) {
                            if (!hasUses()) {
                                int next = actionFor();
                                host.game.playAnim(next, false);
                                step = 3;
                            } else {
                                startCooldown();
                            }
                        }
                        break;
                    case 4:
                        timer--;
                        if (timer < 0) {
                            int next = actionFor();
                            host.game.playAnim(next, false);
                            step = 3;
                        } else if (SoftKeys.isActive(16)) {
                            int anim = pickAction();
                            host.game.playAnim(anim, false);
                            step = 2;
                            host.game.shootAt(900, 22, 10, true);
                            shots = 1;
                            host.game.spendCarryUse();
                        }
                        break;
                    case 3:
                        if (host.game.isAnimDone()) {
                            if (!hasUses()) {
                                host.game.heldItem.clearBounces();
                                host.game.dropHeld();
                            }
                            return host.find(1);
                        }
                        break;
                }
                break;
            default:
                return host.find(1);
        }
        return null;
    }

    private boolean hasUses() {
        // Kind 3 depends on the held item's durability; the other kinds depend on the ammo
        // left.
        if (weaponKind == 3) {
            return host.game.heldItem.getDurability() > 0;
        }
        return host.game.ammo > 0;
    }

    /**
     * The firing animation by hero: 39 or 48 for kind 5, 37 or 46 for kind 4; other kinds get 10,
     * though only kinds 4 and 5 call this.
     */
    private int pickAction() {
        switch (weaponKind) {
            case 5:
                return host.game.isFirstPlayer() ? 39 : 48;
            case 4:
                return host.game.isFirstPlayer() ? 37 : 46;
            default:
                return 10;
        }
    }

    /**
     * The closing animation is the same as the opening one for both guns (36 or 45); only kinds 4
     * and 5 call this, so the default 36 is not reached.
     */
    private int actionFor() {
        switch (weaponKind) {
            case 4: return host.game.isFirstPlayer() ? 36 : 45;
            case 5: return host.game.isFirstPlayer() ? 36 : 45;
            default: return 36;
        }
    }

    private void captureTarget() {
        // Measures only while the pair is 0, 0: plays pose 13, computes its frame rect and keeps
        // frameRect[0] and [1] as the throw origin; the second hero does the same with pose 44.
        if (host.game.isFirstPlayer() && targetX == targetY && targetX == 0) {
            host.game.playAnimRaw(13, false);
            host.game.frame.computeFrameRect();
            targetX = host.game.frame.frameRect[0];
            targetY = host.game.frame.frameRect[1];
        }
        if (host.game.isSecondPlayer() && secondX == secondY && secondX == 0) {
            host.game.playAnimRaw(44, false);
            host.game.frame.computeFrameRect();
            secondX = host.game.frame.frameRect[0];
            secondY = host.game.frame.frameRect[1];
        }
    }

    private void startCooldown() {
        // Gives 10 ticks for a new press, counted down in step 4.
        timer = 10;
        step = 4;
    }
}
