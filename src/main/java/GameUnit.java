/*
 * Models every object on the playfield with one class: the two player characters, soldier and boss
 * enemies, breakable props, thrown weapons, pickups, traps, projectiles and short-lived effects,
 * told apart by typeId. setupUnit, reached through the constructors or init, copies the sprite
 * state and picks the animation, palette and hp for the type. For units that fight it also
 * attaches a StateMachine subclass, which tryAction and changeState drive. update advances the
 * animation and runs the branch for the type, moving through move and resolveCollision and testing
 * hit boxes against world.units; render then draws shadow, sprite, overlays and any button prompt.
 * The static world must be set before any unit is set up, and statics such as the cached shot
 * origins, the arrival and exit fields and the scratch vectors are shared by every unit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameUnit
{
	// positions and speeds are fixed point values with 10 fractional bits

	public static World		world;
	/**
	 * Chooses the branch taken in almost every switch of this class. setupUnit adds 256 to a
	 * negative id and rewrites some ids: 114 and 183 become 116, and 181/182 end up as 116, 166 or
	 * 167 depending on variant.
	 */
	public int					typeId;
	/**
	 * This unit's own SpriteState, copied from the one passed to setupUnit. A unit set up without
	 * one is marked not alive and gets no type setup.
	 */
	public SpriteState			frame;
	/**
	 * 1 faces toward larger x, 0 toward smaller x; face sets 1 when the other unit is to the
	 * right, and playAnim mirrors the sprite (flag 2) for 0.
	 */
	public int					facing;
	public int					worldX;
	public int					worldY;
	/**
	 * Height above the ground in fixed point; negative values are up, since render adds depth to
	 * the drawn y. isOnGround is simply depth == 0.
	 */
	public int					depth;
	/**
	 * Position before the last move call; the dust trail, the stuck-sliding check and the exit and
	 * weapon branches compare it with worldX.
	 */
	public int					prevX;
	private int					prevY;
	private int					prevDepth;
	public int					velX;
	public int					velY;
	public int					velZ;
	/**
	 * 4 px per tick squared; move copies it into accelZ whenever gravity is on and the unit is off
	 * the ground.
	 */
	private int					gravity = 4096;
	private int					accelX;
	private int					accelZ;
	/**
	 * Bounce counter for type 983, which lands three times before exploding.
	 */
	private int					phase;
	/**
	 * Byte 0 chooses the draw order (see drawOrder), byte 1 the fragment kind spawned by shatter
	 * and topple.
	 */
	private byte[]				shapeData;
	/**
	 * isActive reports the inverse of this flag; freeze and unfreeze set it, and render clears it
	 * on an overlay before dropping it.
	 */
	private boolean				frozen;
	public int					instanceId;
	public static final int[]	liftHeights = { 30720 };
	public static final int[]	throwOffsets = { -1, -6, -6 };
	/**
	 * Uses left on a carried weapon: pickUp sets it from carryKind (8, 18 or 3) and spendCarryUse
	 * lowers it, never below 0.
	 */
	public int					ammo;
	public int					carryKind;
	public int					routeKind;
	/**
	 * The state machine chosen by createAnimator (or set in setupUnit for the players); null for
	 * props and effects, in which case tryAction, changeState and getStateId do nothing or return
	 * 0.
	 */
	private StateMachine		animator;
	public GameUnit				thrownUnit;
	/**
	 * Players subtract the tick's dt from it each update while not paused.
	 */
	public int					fuse;
	/**
	 * Sprite variant index; setPalette stores it and writes it into the animation, and render
	 * reapplies it every draw.
	 */
	public int					palette;
	/**
	 * Counts down once per update while positive; on reaching 0 the unit is untracked by World but
	 * not removed.
	 */
	public int					lifeTimer = 0;
	/**
	 * Lane limits in fixed point, relative to world.fieldTop; computeLaneBounds fills them and
	 * clampLane, canMoveLane and staysInLane keep worldY inside them.
	 */
	private int					laneTop;
	private int					laneBottom;
	/**
	 * A type 899 child unit that shares this unit's sprite; update ticks it and render moves it
	 * onto this unit before drawing it.
	 */
	private GameUnit			effectUnit;
	/**
	 * Heal effects for a player, drawn behind (back) and in front of (front) the sprite at the
	 * player's position; render drops each one once its animation has finished.
	 */
	private GameUnit			backOverlay;
	private GameUnit			frontOverlay;
	/**
	 * Set on the player while a button-mash prompt is counting presses.
	 */
	public boolean				mashing;
	private int					frameWidth;
	private int					frameLeft;
	/**
	 * Distance set by startMoveTo, already in fixed point.
	 */
	public int					moveTarget;
	/**
	 * Left offset and width of the frame rect, read by loadHitbox and used by placeAtRight to put
	 * the right edge at the view's edge.
	 */
	private int					boundsX;
	private int					boundsW;
	/**
	 * -1 after setElite, meaning the elite flag alone picks the palette; any other value is a
	 * palette and type variant from setVariant.
	 */
	private int					variant;
	private boolean				elite;
	private boolean				dropsItem;
	/**
	 * While positive, update returns at once after lowering it by one; debris uses it to appear 20
	 * to 25 ticks late.
	 */
	private int					skipFrames = 0;
	/**
	 * Gates only the shadow drawn in render; startIdle clears it and startSpawn sets it.
	 */
	private boolean				drawEnabled;
	/**
	 * Frame height of the unit's last drawn shadow, 0 when none was drawn this frame.
	 */
	public int					shadowHeight;
	/**
	 * Ring size for type 982, grown by 1 per render up to 32; the half value is the ring's height.
	 */
	private int					effectRadius;
	private int					effectRadiusHalf;
	/**
	 * How far the sprite sinks in water, set in render; shootAt adds it to the shot height.
	 */
	private int					shadowOffset;
	/**
	 * Step scale the players pass to move each update.
	 */
	private int					moveScale = 1;
	/**
	 * Last seen frame index for type 982, so its blast fires on one tick only; -1 makes the first
	 * check pass.
	 */
	private int					lastFrameIndex = -1;
	/**
	 * Presses counted by a mash prompt: 20 completes it, and render fills the bar by mashCount/20.
	 */
	private int					mashCount;
	/**
	 * Mash prompt phase: 1 waiting for the player, 2 counting presses, 3 done for one tick, 4
	 * finished and hidden.
	 */
	public int					promptState;
	public int					waitTicks;
	/**
	 * Boomerang (979) phase: 1 flying out, 2 pausing, 3 flying back, 4 lingering before removal.
	 */
	private int					moveState;
	private int					moveTargetX;
	private int					moveTargetDepth;
	private int					idleTicks;
	/**
	 * Trap phase: 1 armed, 2 triggered and playing its animation.
	 */
	private int					trapState;
	/**
	 * True while the unit walks off after requestRetreat; tryAction refuses every action
	 * meanwhile.
	 */
	private boolean				fleeing = false;
	/**
	 * Claw (952) phase: 1 hanging and sliding down, 2 playing its drop animation, 3 homing on its
	 * target.
	 */
	private int					grabState = 0;
	public GameUnit				owner;
	public GameUnit				target;
	/**
	 * Static scratch vectors shared by all units for the VectorMath steps in update; each use
	 * fills and reads them within one branch, so nothing must call into another unit's update in
	 * between.
	 */
	private static int[]		scratchVecA = { 0, 0 };
	private static int[]		scratchVecB = { 0, 0 };
	private static int[]		scratchVecC = { 0, 0 };
	/**
	 * Bobbing state for type 901: bobUp picks the direction and bobMin/bobMax bound depth, set by
	 * startBobbing.
	 */
	private boolean				bobUp;
	private int					bobMin;
	private int					bobMax;
	/**
	 * Arrival data is static, so only one arriving unit can be placed at a time; startArrival
	 * fills it and hasArrived reads the flag.
	 */
	private static int			arrivalSide;
	private static int			arrivalLeft;
	private static int			arrivalRight;
	private static boolean		arrived;
	public static int			arrivalFlag;
	/**
	 * Exit data is static as well: startExit sets the target x, the frame width offset and the
	 * step size used by the type 135 branch.
	 */
	private static int			exitTargetX;
	private static int			exitOffset;
	private static int			exitStep;
	/**
	 * Units this one has already registered a hit on, filled through addHit and checked with
	 * isNewHit; releaseGrab empties the grabbed unit's list.
	 */
	private Vector				hitList;
	public int					lastAnim;
	public int					promptTicks = 0;
	/**
	 * False once remove has run or when setupUnit had no sprite; remove returns early on a second
	 * call because of it.
	 */
	private boolean				alive = true;
	public boolean				dead = false;
	public boolean				corpseFlag = false;
	/**
	 * The unit that last struck this one; knockBack reads its facing and position, so it must be
	 * set before knockBack runs.
	 */
	public GameUnit				lastAttacker;
	public GameUnit				partner;
	public GameUnit				heldUnit;
	public GameUnit				grabbed;
	public int					anchorX;
	public int					anchorDepth;
	public int					knockFacing;
	/**
	 * Attack ids and hit masks work as bits: newAttackId takes a fresh id, markHit ORs it into the
	 * victim's mask, and alreadyHit tests the AND, so one swing counts once per victim until
	 * clearHitMask.
	 */
	private int					attackId;
	private int					hitMask;
	public int					comboStep;
	public int					attackTimer;
	public int					grabCooldown;
	public GameUnit				heldItem;
	/**
	 * Link built by pickTargetAhead to chain all matching targets into a list.
	 */
	public GameUnit				nextInList;
	/**
	 * The attack id wearHeld last charged; starting at 3 means the first attack only wears the
	 * held item if its id differs from 3.
	 */
	private int					lastAttackId = 3;
	public int					stunTicks = 0;
	public int					bounces = 0;
	/**
	 * Rows are {type, variant}; the heavy (137) picks one at random in spawnMinion.
	 */
	private static final int[][]	minionTable = { { 116, 0 }, { 183, 0 }, { 114, 0 } };
	/**
	 * The same kind of table used by type 199 in spawnMinion.
	 */
	public static final int[][]	captainMinionTable =
	{
		{ 182, 0 }, { 181, 0 }, { 182, 3 }, { 182, 9 }, { 182, 8 },
	};
	public static final int[][]	extendedMinionTable =
	{
		{ 182, 0 }, { 181, 0 }, { 182, 8 }, { 182, 8 }, { 182, 8 }, { 182, 8 }, { 182, 8 },
	};
	public int					comboVariant;
	public int					comboCount;
	public int					stance;
	public int					stillTicks;
	public int					idleCount;
	public int					aimDirY;
	public int					lastActionFrame;
	public int					aimDirX;
	public boolean				movingUp;
	public int					level;
	public int					aimX;
	public int					legOrder;
	public int					aimY;
	public int					warmupTicks;
	public int					wanderAxis;
	public int					moveStyle;
	public int					routeLeg;
	public boolean				actionPending;
	public int					aiKeys;
	public int					lastDir;
	public boolean				aiRegistered;
	public int					maxHp = 1;
	public int					hp;
	public int					displayedHp;
	public int					hitAction;
	/**
	 * 1 for a closed crate, 2 once openCrate has started its opening animation.
	 */
	private int					crateState;
	private boolean				gravityEnabled;
	/**
	 * Sidestep sign (+1 or -1) for a stuck enemy in move, chosen at random once and kept until
	 * clearStuckDirection.
	 */
	public int					stuckDirection;
	/**
	 * Counts move calls where the unit tried to move but one of its coordinates stayed the same.
	 */
	private int					blockedMoves;
	private boolean				exploding;
	private int					deathTicks;
	private int					explosionCount;
	/**
	 * Death sequence step: 1 plays bursts, 2 blinks (ball boss), 3 sinks (other bosses, in
	 * updateExploding).
	 */
	private int					deathPhase;
	/**
	 * Hits a thrown weapon can still take; set for types 130 to 134 in setupUnit and lowered once
	 * per attack id by wearHeld.
	 */
	private int					durability;
	/**
	 * Landing bounces left for a thrown weapon; setupUnit gives 2, and pickUp and clearBounces set
	 * 0.
	 */
	private int					bounceLeft;
	private boolean				retreatRequested = false;
	// cached shot origins per firing animation, filled on first use
	private static int			firstShotHighX, firstShotHighY;
	private static int			firstShotMidX, firstShotMidY;
	private static int			firstShotLowX, firstShotLowY;
	private static int			secondShotHighX, secondShotHighY;
	private static int			secondShotMidX, secondShotMidY;
	private static int			secondShotLowX, secondShotLowY;
	private static int			enemyShotHighX, enemyShotHighY;
	private static int			enemyShotMidX, enemyShotMidY;
	private static int			enemyShotLowX, enemyShotLowY;
	/**
	 * Offsets of the debris the main boss sheds, measured from its animations 14 and 15; takeHit
	 * uses them as its hp crosses two thirds and one third.
	 */
	private static int			bossDebrisFirstX, bossDebrisFirstY;
	private static int			bossDebrisSecondX, bossDebrisSecondY;
	
	/**
	 * Builds a unit at a pixel position with a given instance id; the sprite state is copied, not
	 * shared.
	 */
	public GameUnit( SpriteState sprite, int id, byte[] code, int x, int y, int inst )
	{
		if( hitList == null )
		{
			hitList = new Vector();
		}
		this.instanceId = inst;
		setupUnit( sprite, id, code, x, y );
	}
	
	/**
	 * Builds a unit at the origin with instance id -1, the value used for units not placed by a
	 * level script.
	 */
	public GameUnit( SpriteState sprite, int id, byte[] code )
	{
		if( hitList == null )
		{
			hitList = new Vector();
		}
		this.instanceId = -1;
		setupUnit( sprite, id, code, 0, 0 );
	}
	
	/**
	 * A blank unit with no frame and no type; it must be given one through init before update or
	 * render, which both read frame.
	 */
	public GameUnit()
	{
		this.frozen = false;
		this.instanceId = -1;
		if( hitList == null )
		{
			hitList = new Vector();
		}
	}
	
	/**
	 * Resets movement, flags, links and state so a unit passed to init again starts clean, then
	 * applies the setup for its type. Player and soldier types measure and cache shot origins in
	 * statics the first time they are built, and enemy types register with AiRegistry.
	 */
	private void setupUnit( SpriteState spriteState, int type, byte[] code, int tileX, int tileY )
	{
		if( spriteState != null )
		{
			this.frame = new SpriteState( spriteState );
		}
		else
		{
			this.frame = null;
		}
		fleeing = false;
		// Positions arrive in whole pixels and are stored with 10 fractional bits, e.g. 5 becomes
		// 5120.
		setPosition( tileX << 10, tileY << 10 );
		this.typeId = type;
		palette = 0;
		// A negative id is moved into 0..255, e.g. -56 becomes 200; both the local and the field
		// are corrected so the branches below and the later switches agree.
		if( typeId < 0 )
		{
			type += 256;
			typeId += 256;
		}
		gravityEnabled = true;
		shapeData = null;
		alive = true;
		dead = false;
		corpseFlag = false;
		mashing = false;
		aiRegistered = false;
		gravityEnabled = true;
		accelZ = 0;
		accelX = 0;
		velZ = 0;
		velY = 0;
		velX = 0;
		shadowOffset = 0;
		lastFrameIndex = -1;
		exploding = false;
		animator = null;
		owner = null;
		effectUnit = null;
		backOverlay = null;
		frontOverlay = null;
		effectRadius = 4;
		heldItem = null;
		switchState( 1 );
		
		// Without a sprite nothing below can run, since every branch plays an animation; the unit
		// is left marked not alive.
		if( this.frame == null )
		{
			this.alive = false;
			return;
		}
		
		if( type == 0 )
		{
			playAnimRaw( 0, true );
			palette = 1;
			maxHp = 1000;
			hp = maxHp;
			// A shot origin is measured only while both of its cached values are 0: the firing
			// animation is played once so its frame rect's left and top can be read. The values
			// then stay in the statics for all later units of this type; an origin that truly
			// measured (0, 0) is measured again each time.
			if( firstShotHighX == firstShotHighY && firstShotHighX == 0 )
			{
				playAnimRaw( 38, false );
				frame.computeFrameRect();
				firstShotHighX = frame.frameRect[ 0 ];
				firstShotHighY = frame.frameRect[ 1 ];
			}
			if( firstShotMidX == firstShotMidY && firstShotMidX == 0 )
			{
				playAnimRaw( 40, false );
				frame.computeFrameRect();
				firstShotMidX = frame.frameRect[ 0 ];
				firstShotMidY = frame.frameRect[ 1 ];
			}
			if( firstShotLowX == firstShotLowY && firstShotLowX == 0 )
			{
				playAnimRaw( 44, false );
				frame.computeFrameRect();
				firstShotLowX = frame.frameRect[ 0 ];
				firstShotLowY = frame.frameRect[ 1 ];
			}
			// The state machine is created only after the measuring, since the measuring replays
			// animations.
			animator = new FirstPlayerStates( this, 1, 26 );
		}
		else if( type == 2 )
		{
			playAnimRaw( 0, true );
			palette = 1;
			maxHp = 1000;
			hp = maxHp;
			if( secondShotHighX == secondShotHighY && secondShotHighX == 0 )
			{
				playAnimRaw( 47, false );
				frame.computeFrameRect();
				secondShotHighX = frame.frameRect[ 0 ];
				secondShotHighY = frame.frameRect[ 1 ];
			}
			if( secondShotMidX == secondShotMidY && secondShotMidX == 0 )
			{
				playAnimRaw( 49, false );
				frame.computeFrameRect();
				secondShotMidX = frame.frameRect[ 0 ];
				secondShotMidY = frame.frameRect[ 1 ];
			}
			if( secondShotLowX == secondShotLowY && secondShotLowX == 0 )
			{
				playAnimRaw( 51, false );
				frame.computeFrameRect();
				secondShotLowX = frame.frameRect[ 0 ];
				secondShotLowY = frame.frameRect[ 1 ];
			}
			animator = new SecondPlayerStates( this, 1, 27 );
		}
		else if( type == 116 )
		{
			// Soldiers register for AI before setting up; variant 2 and 3 change the palette and
			// variant 10 turns the unit into a trooper (165).
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			palette = 0;
			if( variant != -1 )
			{
				switch( variant )
				{
					case 2:
						palette = 3;
					break;
					case 3:
						palette = 4;
					break;
					case 10:
						palette = 6;
						typeId = 165;
					break;
					default:
					break;
				}
			}
			maxHp = World.enemyMaxHp();
			hp = maxHp;
			createAnimator();
		}
		else if( type == 114 || type == 183 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			// Types 114 and 183 share the soldier setup and become 116 at the end, after the
			// palette has been chosen from variant or elite.
			palette = 1;
			if( variant == -1 )
			{
				if( elite )
				{
					palette = 2;
				}
			}
			else
			{
				switch( variant )
				{
					case 1:
						palette = 2;
					break;
					case 2:
						palette = 3;
					break;
					case 3:
						palette = 4;
					break;
					case 4:
						palette = 5;
					break;
					default:
					break;
				}
			}
			maxHp = World.enemyMaxHp();
			hp = maxHp;
			typeId = 116;
			createAnimator();
		}
		else if( type == 182 || type == 181 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			if( type == 182 )
			{
				palette = 7;
			}
			else
			{
				palette = 8;
			}
			// For 182 and 181, variant -1 uses elite to pick palette 9 or the base palette;
			// variants 8 and 9 turn the unit into types 166 and 167 with their own palettes.
			if( variant == -1 )
			{
				if( elite )
				{
					palette = 9;
					typeId = 116;
				}
				else
				{
					if( type == 182 )
					{
						palette = 7;
					}
					else
					{
						palette = 8;
					}
					typeId = 116;
				}
			}
			else
			{
				switch( variant )
				{
					case 0:
						if( type == 182 )
						{
							palette = 7;
						}
						else
						{
							palette = 8;
						}
						typeId = 116;
					break;
					case 1:
						palette = 9;
						typeId = 116;
					break;
					case 2:
						palette = 10;
						typeId = 116;
					break;
					case 8:
						palette = 12;
						typeId = 166;
					break;
					case 9:
						palette = 11;
						typeId = 167;
					break;
					default:
					break;
				}
			}
			maxHp = World.enemyMaxHp();
			hp = maxHp;
			createAnimator();
		}
		else if( type == 137 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			palette = 0;
			maxHp = 2000;
			hp = maxHp;
			createAnimator();
		}
		else if( type == 165 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			palette = 6;
			maxHp = World.enemyMaxHp();
			hp = maxHp;
			createAnimator();
		}
		else if( type == 167 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			palette = 11;
			maxHp = World.enemyMaxHp();
			hp = maxHp;
			createAnimator();
		}
		else if( type == 166 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			palette = 12;
			maxHp = World.enemyMaxHp();
			hp = maxHp;
			createAnimator();
		}
		else if( type == 103 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 115 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 123 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 120 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 124 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 130 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 131 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 132 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 133 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 173 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 174 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 175 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 134 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 134 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 125 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 126 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 127 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 128 )
		{
			playAnimRaw( 3, true );
		}
		else if( type == 112 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 113 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 136 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 139 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 140 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 141 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 138 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 142 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 159 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 144 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 143 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 160 )
		{
			playAnimRaw( 3, true );
		}
		else if( type == 146 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 147 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 148 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 151 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 164 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 152 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 149 )
		{
			playAnimRaw( 3, true );
		}
		else if( type == 153 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 155 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 154 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 161 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 158 )
		{
			trapState = 1;
			playAnimRaw( 2, true );
		}
		else if( type == 162 )
		{
			trapState = 1;
			playAnimRaw( 0, true );
		}
		else if( type == 900 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 901 )
		{
			playAnimRaw( 3, true );
		}
		else if( type == 168 )
		{
			playAnimRaw( 1, true );
			// The flying boss: anim 1 is playing before the lane and hitbox are read from its
			// frame rect, and before the effect unit is made from its sprite; it is then given
			// 2000 hp and an AI choice.
			placeAheadOfPlayer();
			createAnimator();
			computeLaneBounds();
			spawnEffectUnit();
			loadHitbox();
			maxHp = 2000;
			hp = 2000;
			EnemyAi.choose( this );
		}
		else if( type == 184 )
		{
			playAnimRaw( 1, true );
			placeAheadOfPlayer();
			createAnimator();
			computeLaneBounds();
			spawnEffectUnit();
			loadHitbox();
			maxHp = 2000;
			hp = 2000;
			// The mech boss also registers itself as the world's current boss. The flying boss
			// above does not.
			world.bossUnit = this;
			EnemyAi.choose( this );
		}
		else if( type == 899 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 1 )
		{
			if( bossDebrisFirstX == bossDebrisFirstY && bossDebrisFirstX == 0 )
			{
				playAnimRaw( 14, false );
				frame.computeFrameRect();
				bossDebrisFirstX = frame.frameRect[ 0 ];
				bossDebrisFirstY = frame.frameRect[ 1 ];
			}
			if( bossDebrisSecondX == bossDebrisSecondY && bossDebrisSecondX == 0 )
			{
				playAnimRaw( 15, false );
				frame.computeFrameRect();
				bossDebrisSecondX = frame.frameRect[ 0 ];
				bossDebrisSecondY = frame.frameRect[ 1 ];
			}
			playAnimRaw( 0, true );
			computeLaneBounds();
			createAnimator();
			maxHp = 1000;
			hp = 1000;
		}
		else if( type == 950 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 985 )
		{
			// nothing to set up
		}
		else if( type == 974 )
		{
			playAnimRaw( 1, false );
		}
		else if( type == 952 )
		{
			playAnimRaw( 0, false );
			grabState = 1;
		}
		else if( type == 951 )
		{
			playAnimRaw( 2, false );
		}
		else if( type == 171 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 172 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 970 )
		{
			playAnimRaw( 1, false );
		}
		else if( type == 972 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 156 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 157 )
		{
			playAnimRaw( 0, false );
			crateState = 1;
		}
		else if( type == 902 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 163 )
		{
			playAnimRaw( 2, false );
			// A marker remembers its pixel position in World statics and gets effect 905 attached.
			World.spawnMarkerX = tileX;
			World.spawnMarkerY = tileY;
			World.spawnMarkerActive = true;
			world.attachEffect( this, 905 );
		}
		else if( type == 903 )
		{
			playAnimRaw( 8, true );
		}
		else if( type == 904 )
		{
			playAnimRaw( 9, false );
		}
		else if( type == 905 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 906 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 973 )
		{
			playAnimRaw( 11, true );
		}
		else if( type == 176 || type == 177 )
		{
			if( type == 177 )
			{
				palette = 1;
			}
			playAnimRaw( 0, true );
			maxHp = 600;
			hp = 600;
			createAnimator();
		}
		else if( type == 990 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 989 )
		{
			playAnimRaw( 1, false );
		}
		else if( type == 979 )
		{
			playAnimRaw( 9, true );
		}
		else if( type == 980 )
		{
			playAnimRaw( 36, false );
		}
		else if( type == 188 )
		{
			playAnimRaw( 0, true );
			// Both prompt objects start waiting (state 1) and start the world's mash prompt.
			resetPrompt( true );
			World.startMashPrompt();
		}
		else if( type == 187 )
		{
			playAnimRaw( 0, true );
			resetPrompt( true );
			World.startMashPrompt();
		}
		else if( type == 190 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 195 )
		{
			// The chooser boss picks a state before its animator exists and becomes the world's
			// boss unit.
			playAnimRaw( 0, true );
			StateChooser.chooseState( this );
			maxHp = 1000;
			hp = 1000;
			world.bossUnit = this;
			createAnimator();
		}
		else if( type == 189 )
		{
			playAnimRaw( 2, true );
		}
		else if( type == 192 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 193 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 191 )
		{
			playAnimRaw( 0, true );
			facing = 0;
			maxHp = 4000;
			hp = 4000;
			BallBossAi.choose( this );
			world.bossUnit = this;
			createAnimator();
		}
		else if( type == 978 || type == 983 )
		{
			playAnimRaw( 0, true );
			phase = 0;
		}
		else if( type == 981 )
		{
			playAnimRaw( 3, false );
		}
		else if( type == 982 )
		{
			playAnimRaw( 0, false );
		}
		else if( type == 199 )
		{
			AiRegistry.add( this );
			playAnimRaw( 0, true );
			maxHp = 2000;
			hp = 2000;
			world.bossUnit = this;
			createAnimator();
		}
		else if( type == 984 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 197 )
		{
			// The drone has 50 hp and lane bounds from its first frame.
			playAnimRaw( 0, true );
			computeLaneBounds();
			maxHp = 50;
			hp = 50;
			EnemyAi.choose( this );
			createAnimator();
		}
		else if( type == 202 )
		{
			playAnimRaw( 0, true );
		}
		else if( type == 203 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 986 )
		{
			playAnimRaw( 13, false );
		}
		else if( type == 198 )
		{
			playAnimRaw( 1, true );
		}
		else if( type == 200 )
		{
			playAnimRaw( 0, true );
		}
		// Shared tail for every type: displayed hp matches hp, facing is set to 1, the shape data
		// is kept and gravity is on.
		displayedHp = hp;
		facing = 1;
		this.shapeData = code;
		this.gravityEnabled = true;
		this.retreatRequested = false;
		// Uses the final typeId, so a rewritten id picks its durability here; types without a case
		// keep their old value.
		switch( typeId )
		{
			case 130:
				durability = 0;
			break;
			case 131:
				durability = 4;
			break;
			case 132:
				durability = 4;
			break;
			case 133:
				durability = 4;
			break;
			case 134:
				durability = 0;
			break;
			default:
			break;
		}
		// Every unit starts with two landing bounces; only thrown weapons use them.
		bounceLeft = 2;
		this.drawEnabled = true;
	}
	
	/**
	 * The effect unit shares this unit's SpriteState object as its source; setupUnit copies it, so
	 * the two animate independently.
	 */
	private void spawnEffectUnit()
	{
		effectUnit = world.obtainUnit();
		effectUnit.init( frame, 899, null, 0, 0, 0 );
	}
	
	/**
	 * Maps the final typeId to its state machine class; soldier types first measure and cache the
	 * enemy shot origins the same way setupUnit does for the players. Types without a case keep a
	 * null animator.
	 */
	private void createAnimator()
	{
		switch( this.typeId )
		{
			case 1:
				animator = new CraftStates( this, 1 );
			return;
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
			{
				if( enemyShotHighX == enemyShotHighY && enemyShotHighX == 0 )
				{
					playAnimRaw( 20, false );
					this.frame.computeFrameRect();
					enemyShotHighX = this.frame.frameRect[ 0 ];
					enemyShotHighY = this.frame.frameRect[ 1 ];
				}
				if( enemyShotMidX == enemyShotMidY && enemyShotMidX == 0 )
				{
					playAnimRaw( 22, false );
					this.frame.computeFrameRect();
					enemyShotMidX = this.frame.frameRect[ 0 ];
					enemyShotMidY = this.frame.frameRect[ 1 ];
				}
				if( enemyShotLowX == enemyShotLowY && enemyShotLowX == 0 )
				{
					playAnimRaw( 24, false );
					this.frame.computeFrameRect();
					enemyShotLowX = this.frame.frameRect[ 0 ];
					enemyShotLowY = this.frame.frameRect[ 1 ];
				}
				animator = new SoldierStates( this, 1 );
			}
			return;
			case 137:
				animator = new HeavyStates( this, 1 );
			return;
			case 168:
				animator = new FlyerStates( this, 1 );
			return;
			case 176:
			case 177:
				animator = new ThugStates( this, 1 );
			return;
			case 184:
				animator = new MechStates( this, 1 );
			return;
			case 191:
				animator = new BallBossStates( this, 1 );
			return;
			case 195:
				animator = new ChooserStates( this, 1 );
			return;
			case 197:
				animator = new DroneStates( this, 1 );
			break;
			case 199:
				animator = new CaptainStates( this, 1 );
			return;
			default:
			break;
		}
	}
	
	/**
	 * Enters state 14 and plays anim 15 mirrored by facing.
	 */
	public final void startHurt()
	{
		switchState( 14 );
		playAnim( 15, false );
	}
	
	/**
	 * Enters state 13 and also turns off gravity and the shadow.
	 */
	public final void startIdle()
	{
		switchState( 13 );
		playAnim( 1, true );
		gravityEnabled = false;
		drawEnabled = false;
	}
	
	/**
	 * Enters state 12 with the distance to walk, in pixels, turned into fixed point.
	 */
	public final void startMoveTo( int distance )
	{
		switchState( 12 );
		playAnim( 1, true );
		moveTarget = ( distance << 10 );
	}
	
	/**
	 * Puts the unit into play: gravity and shadow on, state 1, AI registration and its first
	 * animation.
	 */
	public final void startSpawn()
	{
		gravityEnabled = true;
		drawEnabled = true;
		switchState( 1 );
		AiRegistry.add( this );
		playAnimRaw( 0, true );
	}
	
	/**
	 * A script spawn enters play; one placed below the walkable band first walks up into it (12,
	 * WalkInState) when its machine has that entry.
	 */
	public final void finishSpawn()
	{
		// Pixels below the last walkable row; e.g. fieldTop 100 and fieldHeight 80 make row 179
		// the last, so a unit at 190 px walks up 11 px.
		int below = ( worldY >> 10 ) - ( world.fieldTop + world.fieldHeight - 1 );
		if( below > 0 && animator != null && animator.find( 12 ) != null )
		{
			startMoveTo( below );
			return;
		}
		startSpawn();
	}
	
	/**
	 * Asks the state machine for the state that follows actionId from the current state, switches
	 * to it and returns it; 0 means the action was refused. Dead, retreating or blocked units
	 * refuse, the player refuses while input is off, and state 10 refuses everything.
	 */
	public final int tryAction( int actionId )
	{
		if( dead )
		{
			return 0;
		}
		if( fleeing )
		{
			return 0;
		}
		if( this == world.player && !world.inputEnabled )
		{
			return 0;
		}
		if( isOnBlockList() )
		{
			return 0;
		}
		if( animator != null )
		{
			if( getStateId() == 10 )
			{
				return 0;
			}
			boolean blocks;
			// The heavy (137) blocks a 22 or 23 with a 60% roll unless the player is in state 22
			// or the heavy is in one of the listed states; blocking puts it in state 8, where
			// knockBack and takeHit leave it alone.
			if( typeId == 137 && world.player.getStateId() != 22 && ( actionId == 22 || actionId == 23 )
					&& world.player.getStateId() != 22 )
			{
				int cur = getStateId();
				if( cur == 8 || cur == 9 || cur == 40 || cur == 6 || cur == 36 )
				{
					blocks = false;
				}
				else if( RandomUtil.randomPercent() < 60 )
				{
					blocks = true;
				}
				else
				{
					blocks = false;
				}
			}
			else
			{
				blocks = false;
			}
			if( blocks )
			{
				animator.switchTo( 8 );
				return 0;
			}
			// The first player struck by 22 or 23 while airborne or in state 34 goes straight to
			// state 10, turning toward lastAttacker, so callers set lastAttacker before calling; a
			// second such hit in state 10 is refused.
			if( isFirstPlayer() && ( !isOnGround() || animator.currentId == 34 ) && ( actionId == 23 || actionId == 22 ) )
			{
				if( animator.currentId == 10 )
				{
					return 0;
				}
				face( lastAttacker );
				knockBack( this, 1 );
				gravityEnabled = true;
				animator.switchTo( 10 );
				return 10;
			}
			StateMachine machine = animator;
			// State 0 means the machine has no current state, so nothing can follow.
			if( machine.currentId == 0 )
			{
				return machine.currentId;
			}
			// A current state with no task table resets the machine to state 0.
			Task table = machine.find( machine.currentId );
			if( table == null )
			{
				machine.currentId = 0;
				machine.current = null;
				return machine.currentId;
			}
			// The current task's table is searched first and its companion's table second; 0 from
			// both means no transition.
			int next = table.get( actionId );
			if( next == 0 && machine.current.companion != null )
			{
				next = machine.current.companion.get( actionId );
			}
			if( next == 0 )
			{
				return 0;
			}
			machine.switchTo( next );
			return machine.currentId;
		}
		return 0;
	}
	
	private void loadHitbox()
	{
		frame.computeFrameRect();
		boundsX = frame.frameRect[ 0 ];
		boundsW = frame.frameRect[ 2 ];
	}
	
	private void placeAtRight( int screenW )
	{
		// Places the frame's right edge on the last visible column: e.g. camera 200, view 240,
		// boundsX -20 and boundsW 60 give x 399, so the frame spans 379 to 439.
		worldX = world.cameraX + world.viewWidth - 1 - boundsX - boundsW << 10;
	}
	
	private void placeAheadOfPlayer()
	{
		// Spawns one screen width ahead of the player, less twice a tile (half a tile for the mech
		// and flying bosses) passed through World.scaleX, and takes the player's speed plus one
		// step of it so it keeps pace.
		int offset = GameEngine.screenWidth;
		int rangeX = world.tileWidth << 1;
		if( isMechBoss() || isFlyingBoss() )
		{
			rangeX = world.tileWidth / 2;
		}
		int scaledRange = World.scaleX( rangeX );
		worldX = ( world.player.worldX >> 10 ) + offset - scaledRange << 10;
		velX = world.player.velX;
		if( world.player.velX != 0 )
		{
			worldX += world.player.velX;
		}
		setPosition( worldX, worldY );
	}
	
	private void computeLaneBounds()
	{
		frame.computeFrameRect();
		int frameHeight = frame.frameRect[ 3 ];
		int screenH = GameEngine.screenHeight;
		// The lane runs from the frame height plus 10% of the screen to 90% of the screen. Both
		// bounds are fixed point and relative to world.fieldTop. For example, with a 200 pixel
		// screen and a 40 pixel frame height, the lane is 60..180 pixels.
		laneTop = frameHeight + screenH / 10 << 10;
		laneBottom = screenH - screenH / 10 << 10;
	}
	
	/**
	 * Leaving state 6 with a partner first puts the partner back into state 1, even when this unit
	 * is dead; dead or removed units then ignore the request.
	 */
	public final void changeState( int state )
	{
		if( animator != null )
		{
			if( animator.currentId == 6 && partner != null )
			{
				partner.changeState( 1 );
			}
			if( dead )
			{
				return;
			}
			if( !alive )
			{
				return;
			}
			animator.switchTo( state );
		}
	}
	
	/**
	 * Variant -1 tells setupUnit to pick the palette from this flag alone.
	 */
	public final void setElite( boolean high )
	{
		variant = -1;
		elite = high;
	}
	
	/**
	 * Any variant other than 0 also makes the unit elite, which die needs for item drops.
	 */
	public final void setVariant( int value )
	{
		variant = value;
		if( value != 0 )
		{
			elite = true;
		}
	}
	
	public final void setDropsItem( boolean enable )
	{
		dropsItem = enable;
	}
	
	/**
	 * depth is set before setupUnit, which leaves depth alone, so the starting height survives
	 * setup.
	 */
	public final void init( SpriteState sprite, int type, byte[] data, int x, int y, int startDepth )
	{
		depth = ( startDepth << 10 );
		setupUnit( sprite, type, data, x, y );
	}
	
	public final int getInstanceId()
	{
		return this.instanceId;
	}
	
	public final void setInstanceId( int id )
	{
		this.instanceId = id;
	}
	
	/**
	 * Returns true when obj is not yet in the hit list, and false when it is already there. It
	 * also returns false when the list is missing.
	 */
	public final boolean isNewHit( GameUnit obj )
	{
		if( hitList != null )
		{
			for( int i = 0; i < hitList.size(); i++ )
			{
				if( obj == hitList.elementAt( i ) )
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Appends without checking for duplicates; isNewHit is the test for that.
	 */
	public final void addHit( GameUnit obj )
	{
		if( hitList != null )
		{
			hitList.addElement( obj );
		}
	}
	
	public final boolean isActive()
	{
		if( !this.frozen )
		{
			return true;
		}
		return false;
	}
	
	public final void freeze()
	{
		this.frozen = true;
	}
	
	public final void unfreeze()
	{
		this.frozen = false;
	}
	
	/**
	 * Keeps the sprite's pixel position in step with the fixed point fields.
	 */
	private void setPosition( int newX, int newY )
	{
		this.worldX = newX;
		this.worldY = newY;
		if( frame != null )
		{
			frame.setPosition( worldX >> 10, worldY >> 10 );
		}
	}
	
	/**
	 * Takes whole pixels, the same units setPosition hands to the frame, and stores them shifted
	 * into fixed point.
	 */
	public final void setPositionTiles( int tileX, int tileY )
	{
		if( this.frame != null )
		{
			this.frame.setPosition( tileX, tileY );
		}
		this.worldX = ( tileX << 10 );
		this.worldY = ( tileY << 10 );
	}
	
	public final boolean isAnimDone()
	{
		return this.frame.anim.isFinished();
	}
	
	private boolean isAtAnim( int anim )
	{
		if( frame.anim.animId == anim )
		{
			return true;
		}
		return false;
	}
	
	private void updateFacingFrame()
	{
		// Mirror flag 2 for facing 0; the ball boss is never mirrored.
		frame.anim.flags = ( facing == 0 ) ? 2 : 0;
		if( isBallBoss() )
		{
			frame.anim.flags = 0;
		}
	}
	
	public final void replayAnim()
	{
		playAnim( this.frame.anim.animId, false );
	}
	
	/**
	 * Exploding units ignore this, so during an explosion only playAnimRaw (used by burst) changes
	 * the animation.
	 */
	public final void playAnim( int animId, boolean loop )
	{
		if( this.exploding )
		{
			return;
		}
		int flip = ( this.facing == 0 ) ? 2 : 0;
		frame.setAnim( animId, flip, loop, true );
		frame.applyAnim();
	}
	
	/**
	 * Plays without mirroring and does nothing for a unit without a sprite.
	 */
	public final void playAnimRaw( int animId, boolean loop )
	{
		if( frame == null )
		{
			return;
		}
		frame.setAnim( animId, 0, loop, false );
		frame.applyAnim();
	}
	
	public final void setSkipFrames( int frames )
	{
		skipFrames = frames;
	}
	
	/**
	 * Sets the delay to 3 ticks.
	 */
	public final void resetSkipFrames()
	{
		skipFrames = 3;
	}
	
	public final void update( int dt )
	{
		// During a cutscene only the players, the mech, main and flying bosses and types 141, 980,
		// 978 and 952 keep updating; every other unit is frozen, animation included.
		if( world.isCutscene() && !isFirstPlayer() && typeId != 141 && !isSecondPlayer() && typeId != 980
				&& typeId != 978 && typeId != 952 && !isMechBoss() && !isMainBoss() && !isFlyingBoss() )
		{
			return;
		}
		// Delayed units do nothing at all, not even animate, until the count runs out.
		if( skipFrames > 0 )
		{
			skipFrames--;
			return;
		}
		// The player regains 1 hp on frames where frameCount % 30 is 3, until maxHp. displayedHp
		// is only raised here, once hp has reached it.
		if( this == world.player && hp < maxHp )
		{
			if( world.frameCount % 30 == 3 )
			{
				hp++;
			}
			if( hp >= displayedHp )
			{
				displayedHp = hp;
			}
		}
		// The animation always advances before any type logic, so branches below see this tick's
		// frame.
		this.frame.tick( dt );
		boolean leavesTrail;
		// Dust is left while the first player plays anim 1 or the second plays anim 2, on every
		// third Effects frame, at the previous position; none appears on a water tile (1, see
		// render) or when x did not change.
		if( isFirstPlayer() && frame.anim.animId == 1 )
		{
			leavesTrail = true;
		}
		else if( isSecondPlayer() )
		{
			leavesTrail = frame.anim.animId == 2;
		}
		else
		{
			leavesTrail = false;
		}
		if( leavesTrail && Effects.getInstance().frameCount % 3 == 0 )
		{
			int trailX = prevX >> 10;
			int trailY = prevY >> 10;
			if( world.tileAt( trailX / world.tileWidth, trailY / world.tileHeight ) != 1 && prevX != worldX )
			{
				world.spawnTrail( trailX, trailY, 0, facing );
			}
		}
		// The main boss, flying boss, mech boss and drone advance 30 px per tick: directly while
		// on the block list, where the rest of update is skipped, and otherwise through velX so
		// move applies it.
		if( typeId == 1 || typeId == 168 || typeId == 184 || typeId == 197 )
		{
			if( isOnBlockList() )
			{
				worldX += 30720;
			}
			else
			{
				velX = 30720;
			}
		}
		// The effect unit gets eight times the time step in fast mode.
		if( effectUnit != null )
		{
			if( Effects.isFastMode() )
			{
				effectUnit.update( dt << 3 );
			}
			else
			{
				effectUnit.update( dt );
			}
		}
		// Player overlays are only animated here; render positions and draws them.
		if( isFirstPlayer() || isSecondPlayer() )
		{
			if( backOverlay != null )
			{
				backOverlay.frame.tick( dt );
			}
			if( frontOverlay != null )
			{
				frontOverlay.frame.tick( dt );
			}
		}
		// While the ball boss's intro is not done, every unit that is not an enemy stops here,
		// except the listed effect types.
		if( !world.bossIntroDone && typeId != 972 && typeId != 175 && typeId != 981 && typeId != 172
				&& typeId != 970 && typeId != 901 && typeId != 120 && typeId != 123 && world.bossUnit != null
				&& world.bossUnit.isBallBoss() && !isEnemy( this ) )
		{
			return;
		}
		// Blocked units still animate (above) but do not move or act.
		if( isOnBlockList() )
		{
			return;
		}
		if( lifeTimer > 0 )
		{
			lifeTimer--;
			if( lifeTimer <= 0 )
			{
				World.untrack( this );
			}
		}
		switch( typeId )
		{
			case 0:
			case 2:
				if( world.inputEnabled )
				{
					// Players move only while input is on; the HUD, input, state machine, fuse and
					// grab cooldown also wait while paused.
					move( true, moveScale );
					if( !world.paused )
					{
						World.updateHud();
						if( SoftKeys.heldKeys != 0 )
						{
							World.handleInput();
						}
						if( animator != null )
						{
							fuse -= dt;
							animator.tick();
						}
						if( grabCooldown > 0 )
						{
							grabCooldown--;
						}
					}
					// When the ball boss is beaten (stageState -2) and the player is back in state
					// 1, input is turned off and the victory starts.
					if( world.bossUnit != null && world.bossUnit.isBallBoss() && world.stageState == -2
							&& getStateId() == 1 )
					{
						world.inputEnabled = false;
						playIdle();
						world.startVictory();
						return;
					}
				}
			break;
			case 1:
			{
				// The main boss runs either its explosion or its state machine, then moves without
				// collisions; velY is cleared after the move, so vertical speed set during the
				// tick applies for that tick only.
				if( exploding )
				{
					updateExploding();
				}
				else
				{
					if( animator != null )
					{
						animator.tick();
					}
					clampLane();
				}
				move( false, 1 );
				velY = 0;
				return;
			}
			case 112:
			case 113:
				return;
			case 114:
			case 116:
			case 137:
			case 165:
			case 166:
			case 167:
			case 176:
			case 177:
			case 199:
			{
				// While the stage is not in play (stageState below 0) an idle enemy does nothing
				// more; break leaves the switch and update ends.
				if( world.stageState < 0 && getStateId() == 1 )
				{
					break;
				}
				// Retreat ends once the unit has left the view. Until then the unit walks away from
				// the screen centre, out by the nearer edge, facing the player, and collisions are
				// skipped.
				if( retreatRequested && world.isOutOfView( this ) )
				{
					retreatRequested = false;
				}
				if( retreatRequested )
				{
					playWalk();
					face( world.player );
					if( worldX >> 10 < world.centerX() )
					{
						worldX -= getRunSpeed();
					}
					else
					{
						worldX += getRunSpeed();
					}
					fleeing = true;
					return;
				}
				fleeing = false;
				move( true, 1 );
				world.constrain( this );
				// A unit past either end of the level is put back at the camera's left edge on the
				// player's row rather than removed.
				if( worldX < 0 )
				{
					worldX = world.cameraX << 10;
					worldY = world.player.worldY;
				}
				if( worldX > world.levelWidth << 10 )
				{
					worldX = world.cameraX << 10;
					worldY = world.player.worldY;
				}
				// A unit at or above the world's top row is removed at once.
				if( worldY <= 0 )
				{
					remove();
					world.removeUnit( this );
					return;
				}
				// A unit that is no longer alive is marked dead with 0 hp and withdrawn from AI,
				// tracking and the world list.
				if( !alive )
				{
					hp = 0;
					dead = true;
					AiRegistry.remove( this );
					World.untrack( this );
					world.onUnitKilled( this );
					world.removeUnit( this );
					return;
				}
				// An exploding enemy sends a shockwave each tick while its animation plays and is
				// removed when it ends; it does not move meanwhile.
				if( exploding )
				{
					if( isAnimDone() )
					{
						exploding = false;
						remove();
					}
					else
					{
						shockwave();
					}
					stopMotion();
					return;
				}
				if( animator != null )
				{
					int state;
					// A dead unit keeps running only in state 10 or 15; in any other state it is
					// removed.
					if( dead && ( state = animator.currentId ) != 10 && state != 15 )
					{
						remove();
						return;
					}
					animator.tick();
				}
				return;
			}
			case 120:
			{
				// Breakable prop: during anim 10 it moves at triple step scale. Anim 9 gives way
				// to 10 on the next tick, and the prop leaves the world when 10 finishes.
				if( frame.anim.animId == 10 )
				{
					move( true, 3 );
				}
				else
				{
					move( true, 1 );
				}
				world.constrain( this );
				if( frame.anim.animId == 9 )
				{
					playAnimRaw( 10, false );
					return;
				}
				if( frame.anim.animId == 10 && frame.anim.isFinished() )
				{
					world.removeUnit( this );
					return;
				}
				// Resting on the ground in anim 2, 5 or 8 (reached through breakStep) the prop
				// stops and topples itself.
				if( depth == 0 && ( frame.anim.animId == 2 || frame.anim.animId == 5 || frame.anim.animId == 8 ) )
				{
					velX = 0;
					topple( this );
				}
				return;
			}
			case 123:
			{
				// The same as type 120, except that anim 9 must finish before anim 10 starts and
				// the prop shatters instead of toppling.
				if( frame.anim.animId == 10 )
				{
					move( true, 3 );
				}
				else
				{
					move( true, 1 );
				}
				world.constrain( this );
				if( frame.anim.animId == 9 && frame.anim.isFinished() )
				{
					playAnimRaw( 10, false );
					return;
				}
				if( frame.anim.animId == 10 && frame.anim.isFinished() )
				{
					world.removeUnit( this );
					return;
				}
				if( depth == 0 && ( frame.anim.animId == 2 || frame.anim.animId == 5 || frame.anim.animId == 8 ) )
				{
					velX = 0;
					shatter( this );
				}
				return;
			}
			case 124:
				move( true, 1 );
				world.constrain( this );
				return;
			case 130:
			case 131:
			case 132:
			case 133:
			case 134:
			case 173:
			case 174:
			case 175:
			case 198:
			{
				// Thrown weapons and items; type 198 never moves sideways.
				if( typeId == 198 )
				{
					velX = 0;
				}
				move( true, 1 );
				world.constrain( this );
				// A thrown weapon (World.throwHeld gives it its hit action) hurts the first
				// enemy it meets in its lane while it flies, once.
				if( hitAction != 0 && depth != 0 && hitFirstEnemy() )
				{
					hitAction = 0;
				}
				// On landing during anim 0 the weapon stops; while bounceLeft is above 0 it
				// switches to looping anim 1 and spends one bounce, otherwise anim 3 plays and the
				// unit is removed when that ends.
				switch( frame.anim.animId )
				{
					case 0:
						if( depth == 0 )
						{
							stopMotion();
							velX = 0;
							velY = 0;
							if( bounceLeft > 0 )
							{
								playAnim( 1, true );
								bounceLeft--;
								return;
							}
							playAnim( 3, false );
							return;
						}
					break;
					case 1:
						return;
					case 2:
						// When anim 2 made no sideways progress this tick, the weapon starts anim
						// 3 with an upward kick and a small sideways speed.
						if( prevX == worldX )
						{
							gravityEnabled = true;
							playAnim( 3, false );
							velZ = World.scaleX( -10240 );
							if( prevX - worldX > 0 )
							{
								velX = World.scaleX( 2048 );
								return;
							}
							velX = -World.scaleX( 2048 );
							return;
						}
					break;
					case 3:
						if( frame.anim.isFinished() )
						{
							world.removeUnit( this );
						}
					break;
					default:
					break;
				}
				return;
			}
			case 135:
			{
				move( false, 1 );
				if( frame.anim.animId == 0 )
				{
					// Speed scales with the steps left: exitStep is 1/50 of the starting distance,
					// so at the start steps is 50 and velX is the full speed, half way 25 and half
					// as fast. With one step left it stops and plays anim 2.
					int steps = Math.abs( worldX - exitTargetX ) / exitStep;
					velX = steps * -World.scaleX( 40960 ) / 50;
					if( steps == 1 )
					{
						accelX = 0;
						velX = 0;
						playAnim( 2, false );
					}
					return;
				}
				if( frame.anim.animId == 2 )
				{
					if( frame.anim.isFinished() )
					{
						playAnim( 3, false );
						return;
					}
				}
				else if( frame.anim.animId != 3 )
				{
					// Anim 4, started by advanceExit, leads into looping anim 1 with leftward
					// acceleration; the unit is removed once worldX plus its frame width
					// (exitOffset) is at or left of the camera's left edge.
					if( frame.anim.animId == 4 )
					{
						if( frame.anim.isFinished() )
						{
							playAnim( 1, true );
							accelX = -World.scaleX( 2048 );
							velX = -World.scaleX( 3072 );
							return;
						}
					}
					else if( frame.anim.animId == 1 && worldX + exitOffset <= world.cameraX << 10 )
					{
						world.removeUnit( this );
					}
				}
				return;
			}
			case 136:
			{
				// Placed again every tick so it keeps its spot on screen while the camera moves;
				// when its animation ends the static arrived flag is raised.
				placeForArrival();
				if( frame.anim.isFinished() )
				{
					arrived = true;
					world.removeUnit( this );
				}
				return;
			}
			case 138:
			case 142:
				return;
			case 139:
			{
				// ownerY is the row the shockwave runs along: the heavy's feet, or 40% of its body
				// height above the ball boss's feet. The player is hit when their row (worldY plus
				// depth) is within one tile of it and, for the heavy, on the side it faces.
				int ownerY = 0;
				if( owner.isSummonerType() )
				{
					ownerY = owner.worldY >> 10;
				}
				else if( owner.typeId == 191 )
				{
					ownerY = ( owner.worldY >> 10 ) - owner.frame.bodyBox[ 3 ] * 40 / 100;
				}
				if( owner != null
						&& ( !owner.isSummonerType() || ( owner.facing == 0 ? world.player.worldX <= owner.worldX
								: world.player.worldX >= owner.worldX ) )
						&& Math.abs( ownerY - ( world.player.worldY + world.player.depth >> 10 ) ) < ( world.tileHeight << 1 ) / 2 )
				{
					// The player is turned toward the shockwave and lastAttacker is set before
					// tryAction, which may turn an airborne player toward it.
					if( world.player.worldX - worldX > 0 )
					{
						world.player.facing = 0;
					}
					else
					{
						world.player.facing = 1;
					}
					world.player.lastAttacker = this;
					if( world.player.tryAction( 23 ) != 0 )
					{
						knockBack( world.player, 8 );
						spawnHitEffect( world.player, false, true );
						world.player.takeHit( this, 200 );
					}
				}
				if( frame.anim.isFinished() )
				{
					world.removeUnit( this );
				}
				return;
			}
			case 140:
			{
				move( false, 1 );
				// An enemy shot: when its attack box reaches the player it requests hitAction,
				// knocks back only for action 23 and deals 50, then disappears whether or not the
				// hit was accepted.
				if( hitsPlayer( true ) )
				{
					world.player.lastAttacker = this;
					if( world.player.tryAction( hitAction ) != 0 )
					{
						world.player.faceOncoming( this );
						if( hitAction == 23 )
						{
							knockBack( world.player, 8 );
						}
						spawnHitEffect( world.player, false, true );
						world.player.takeHit( this, 50 );
					}
					world.removeUnit( this );
				}
				// Shots more than a screen width away from the player on screen are discarded.
				if( Math.abs( frame.screenX - world.player.frame.screenX ) > GameEngine.screenWidth )
				{
					world.removeUnit( this );
				}
				return;
			}
			case 141:
			{
				move( true, 1 );
				// Drops to the ground, hops once at 10 px per tick upward in anim 1 and is removed
				// on the next landing.
				if( frame.anim.animId == 0 )
				{
					if( depth == 0 )
					{
						playAnim( 1, true );
						velZ = -10240;
						return;
					}
				}
				else if( frame.anim.animId == 1 && depth == 0 )
				{
					world.removeUnit( this );
				}
				return;
			}
			case 156:
			{
				move( true, 1 );
				// Every 31st tick the critter stops; for a roll of 30 to 99 it starts a new
				// straight walk, two more rolls picking the sign and the axis: along x at 3.5 px
				// per tick, facing that way, or along y at about 2.1 px.
				if( ++idleTicks > 30 )
				{
					stopMotion();
					int roll;
					if( ( roll = RandomUtil.randomPercent() ) >= 30 && roll < 100 )
					{
						int sign = -1;
						if( ( RandomUtil.randomPercent() & 1 ) == 0 )
						{
							sign = 1;
						}
						if( ( RandomUtil.randomPercent() & 1 ) == 0 )
						{
							velX = sign * 3584;
							if( velX > 0 )
							{
								facing = 1;
							}
							else
							{
								facing = 0;
							}
						}
						else
						{
							velY = sign * 2150;
						}
					}
					idleTicks = 0;
				}
				return;
			}
			case 157:
			{
				// An opening crate (state 2) sends a shockwave on frames that have attack boxes
				// and is removed when the animation ends.
				switch( crateState )
				{
					case 2:
					{
						if( isAnimDone() )
						{
							world.removeUnit( this );
							return;
						}
						if( frame.attackBoxCount > 0 )
						{
							shockwave();
						}
					}
					break;
					default:
					break;
				}
				return;
			}
			case 158:
			case 162:
			{
				switch( trapState )
				{
					case 1:
					{
						// Armed trap: the first enemy or player within reach of it (see isNear)
						// starts anim 3, or anim 1 for type 162, and moves the trap to state 2.
						for( int i = 0; i < world.units.size(); i++ )
						{
							GameUnit unit = (GameUnit)world.units.elementAt( i );
							if( ( isEnemy( unit ) || unit.isFirstPlayer() || unit.isSecondPlayer() )
									&& isNear( this, unit, 2, 1 ) )
							{
								if( trapState != 2 )
								{
									int anim;
									if( typeId == 162 )
									{
										anim = 1;
									}
									else
									{
										anim = 3;
									}
									playAnim( anim, false );
									trapState = 2;
								}
								return;
							}
						}
						return;
					}
					case 2:
						// When the trigger animation ends the trap explodes, is removed and scores
						// 300.
						if( isAnimDone() )
						{
							world.spawnExplosion( worldX >> 10, worldY >> 10 );
							world.removeUnit( this );
							world.addScore( 300 );
						}
					break;
					default:
					break;
				}
				return;
			}
			case 168:
			{
				// The flying boss is pinned to the right edge of the view every tick; its row is
				// clamped into the lane both before and after its state machine runs, then the
				// enemy AI runs.
				placeAtRight( 1 );
				move( false, 1 );
				if( exploding )
				{
					updateExploding();
					return;
				}
				clampLane();
				if( animator != null )
				{
					animator.tick();
				}
				clampLane();
				EnemyAi.update( this );
				return;
			}
			case 172:
			case 970:
			case 972:
				if( isAnimDone() )
				{
					world.removeUnit( this );
				}
				move( false, 1 );
				return;
			case 184:
				// The mech boss is pinned to the right edge like the flying boss and then shares
				// the drone's handling.
				placeAtRight( 1 );
				// falls through to the drone handling
			case 197:
			{
				move( false, 1 );
				if( exploding )
				{
					updateExploding();
					return;
				}
				clampLane();
				if( isDrone() )
				{
					frame.computeFrameRect();
					int top = frame.frameRect[ 3 ];
					int row;
					// The drone turns at the lane edges: above row top (its frame height) it heads
					// down at 4 px per tick, below fieldHeight minus top it heads up; on those
					// ticks the state machine and AI are skipped.
					if( ( row = worldY >> 10 ) < top )
					{
						velY = 4096;
						movingUp = false;
						return;
					}
					if( row > world.fieldHeight - top )
					{
						velY = -4096;
						movingUp = true;
						return;
					}
				}
				if( animator != null )
				{
					animator.tick();
				}
				clampLane();
				EnemyAi.update( this );
				return;
			}
			case 187:
			case 188:
			{
				if( promptState != 4 )
				{
					// State 3 lasts one tick: the next update clears the player's mashing flag and
					// moves to 4, which render and isPlayerNear treat as finished.
					if( promptState == 3 )
					{
						world.player.mashing = false;
						promptState = 4;
						return;
					}
					// The same range as isPlayerNear: within two tiles across and two tiles in y
					// (three for 187), e.g. 32 by 48 px for a 16 px tile on type 187.
					int dx = Math.abs( world.player.worldX - worldX ) >> 10;
					int dy = Math.abs( world.player.worldY - worldY ) >> 10;
					int rangeX = 2 * world.tileWidth;
					int rangeY = 2 * world.tileHeight;
					if( typeId == 187 )
					{
						rangeY = rangeY * 3 >> 1;
					}
					boolean inRange = dx < rangeX && dy < rangeY;
					switch( promptState )
					{
						case 1:
							// Pressing key 16 in range starts mashing with a count of 2 and flags
							// the player; clearKeys consumes the press.
							if( inRange && SoftKeys.isHeld( 16 ) )
							{
								promptState = 2;
								mashCount = 2;
								world.player.mashing = true;
								clearKeys();
							}
							Effects.tickPrompt( dt );
							return;
						case 2:
							Effects.tickPrompt( dt );
							// Each press in range adds one; at 20 the object plays anim 1, the
							// prompt goes to state 3 and the world is told. Leaving the range
							// resets the count and returns to waiting.
							if( inRange )
							{
								if( SoftKeys.isHeld( 16 ) )
								{
									mashCount++;
									clearKeys();
								}
								if( mashCount >= 20 )
								{
									playAnimRaw( 1, false );
									world.player.mashing = false;
									promptState = 3;
									World.finishMashPrompt();
									return;
								}
								break;
							}
							mashCount = 0;
							world.player.mashing = false;
							promptState = 1;
							return;
						case 3:
							world.player.mashing = false;
						break;
						default:
						break;
					}
				}
				return;
			}
			case 191:
			{
				move( true, 1 );
				if( exploding )
				{
					// Ball boss death: on frames where frameCount % 3 is 1 a burst plays and hp
					// drops by maxHp/13 (307 for 4000), until explosionCount reaches 14. Then it
					// blinks for 30 ticks, shown when deathTicks % 4 is 2 or 3, is removed and the
					// boss is reported defeated.
					switch( deathPhase )
					{
						case 1:
							if( world.frameCount % 3 == 1 )
							{
								if( explosionCount < 14 )
								{
									burst();
									hp -= maxHp / 13;
									if( hp < 0 )
									{
										hp = 0;
										return;
									}
									break;
								}
								deathTicks = 0;
								deathPhase = 2;
								if( isMainBoss() )
								{
									world.onFinalBossDefeated();
									return;
								}
							}
						break;
						case 2:
							if( ++deathTicks < 30 )
							{
								if( deathTicks % 4 > 1 )
								{
									frame.visible = true;
									return;
								}
								frame.visible = false;
								return;
							}
							frame.visible = true;
							remove();
							if( isBallBoss() )
							{
								world.onBossDefeated();
							}
						break;
						default:
						break;
					}
					return;
				}
				// Outside play the ball boss is held in state 1.
				if( world.stageState < 0 )
				{
					if( animator.currentId != 1 )
					{
						animator.switchTo( 1 );
					}
					return;
				}
				if( animator != null )
				{
					animator.tick();
					if( animator.currentId != 59 && animator.currentId != 57 && !actionPending )
					{
						// When the player comes within 6 tiles horizontally, the ball boss
						// switches to state 59, unless it rolls (57) or a roll or throw is
						// about to start (an action is pending). The AI timer is reset.
						if( Math.abs( worldX - world.player.worldX ) >> 10 < world.tileWidth * 6 && getStateId() != 59 )
						{
							moveStyle = 4;
							stillTicks = 0;
							changeState( 59 );
						}
					}
				}
				// Every 100 ticks a new behaviour is chosen. stillTicks is reset elsewhere, by
				// clearStillTicks or the chooser.
				if( ++stillTicks > 100 )
				{
					BallBossAi.choose( this );
				}
				return;
			}
			case 195:
			{
				if( animator != null )
				{
					animator.tick();
				}
				if( ++stillTicks > 100 )
				{
					StateChooser.chooseState( this );
				}
				move( true, 1 );
				return;
			}
			case 900:
			{
				// Whose shot it is comes from lastAttacker: anything other than a player hits the
				// player (40 damage, knockback 4 for action 23), a player's shot hits the first
				// enemy through hitFirstEnemy; a hit removes the shot.
				move( false, 1 );
				if( !lastAttacker.isFirstPlayer() && !lastAttacker.isSecondPlayer() )
				{
					if( hitsPlayer( true ) )
					{
						world.player.lastAttacker = this;
						if( world.player.tryAction( hitAction ) != 0 )
						{
							world.player.faceOncoming( this );
							if( hitAction == 23 )
							{
								knockBack( world.player, 4 );
							}
							spawnHitEffect( world.player, false, true );
							world.player.takeHit( this, 40 );
						}
						world.removeUnit( this );
					}
				}
				else if( hitFirstEnemy() )
				{
					world.removeUnit( this );
				}
				if( Math.abs( frame.screenX - world.player.frame.screenX ) > GameEngine.screenWidth )
				{
					world.removeUnit( this );
				}
				return;
			}
			case 901:
			{
				move( false, 1 );
				// Bobs between bobMin and bobMax, the 3 px window either side set by startBobbing,
				// at 3 px per tick.
				if( bobUp )
				{
					velZ = -3072;
					if( depth < bobMin )
					{
						bobUp = false;
					}
				}
				else
				{
					velZ = 3072;
					if( depth > bobMax )
					{
						bobUp = true;
					}
				}
				// Signed by facing, so blasts appear at the front of the rocket and smoke at its
				// back.
				int halfWidth = frame.bodyBox[ 2 ] >> 1;
				if( facing == 0 )
				{
					halfWidth = -halfWidth;
				}
				// An enemy's rocket hits the player for 200 with knockback 8 and a blast; it is
				// removed only when the player accepts the hit.
				if( !lastAttacker.isFirstPlayer() && !lastAttacker.isSecondPlayer() )
				{
					if( hitsPlayer( true ) )
					{
						world.player.lastAttacker = this;
						if( world.player.tryAction( 23 ) != 0 )
						{
							world.player.faceOncoming( this );
							knockBack( world.player, 8 );
							spawnHitEffect( world.player, false, true );
							world.player.takeHit( this, 200 );
							world.spawnBlast( ( worldX >> 10 ) + halfWidth, worldY >> 10, depth >> 10, 972, 0 );
							world.removeUnit( this );
						}
					}
				}
				else
				{
					// A player's rocket tests the ball boss with a 1 by 1 rectangle at its
					// position against the boss's body, and other enemies with attackHits; the
					// first that accepts takes 300, a blast appears and the rocket is removed.
					for( int i = 0; i < world.units.size(); i++ )
					{
						GameUnit unit = (GameUnit)world.units.elementAt( i );
						if( unit.isBallBoss() )
						{
							if( rectHitsBody( worldX >> 10, worldY >> 10, 1, 1, unit ) )
							{
								unit.lastAttacker = this;
								if( unit.tryAction( 23 ) != 0 )
								{
									spawnHitEffect( unit, false, true );
									unit.takeHit( this, 300 );
									world.spawnBlast( ( worldX >> 10 ) + halfWidth, worldY >> 10, depth >> 10, 972, 0 );
									World.onUnitHit( unit );
									world.removeUnit( this );
									break;
								}
							}
						}
						else if( isEnemy( unit ) && attackHits( this, unit ) )
						{
							unit.lastAttacker = this;
							if( unit.tryAction( 23 ) != 0 )
							{
								unit.faceOncoming( this );
								knockBack( unit, 8 );
								spawnHitEffect( unit, false, true );
								unit.takeHit( this, 300 );
								world.spawnBlast( ( worldX >> 10 ) + halfWidth, worldY >> 10, depth >> 10, 972, 0 );
								World.onUnitHit( unit );
								world.removeUnit( this );
								break;
							}
						}
					}
				}
				world.spawnSmoke( ( worldX >> 10 ) - halfWidth, worldY >> 10, depth >> 10, 172, facing );
				if( Math.abs( frame.screenX - world.player.frame.screenX ) > GameEngine.screenWidth )
				{
					world.removeUnit( this );
				}
				return;
			}
			case 902:
			{
				if( isAnimDone() )
				{
					world.removeUnit( this );
					return;
				}
				// Damage is dealt on every tick of the first four frames, so a unit can be hit on
				// several ticks while its tryAction keeps accepting.
				if( frame.anim.frameIndex < 4 )
				{
					blastArea();
				}
				return;
			}
			case 903:
				move( true, 1 );
				return;
			case 950:
			case 985:
			{
				// Only when fired by the mech, flying boss or drone: touching the player, it deals
				// 50 if the hit is accepted, moves the player one body width further along x onto
				// this unit's row, and is removed.
				if( ( owner.isMechBoss() || owner.isFlyingBoss() || owner.isDrone() ) && attackOverlaps( this, world.player ) )
				{
					if( world.player.tryAction( 22 ) != 0 )
					{
						world.player.takeHit( this, 50 );
					}
					int offset = world.player.frame.bodyBox[ 2 ];
					world.moveUnit( world.player, ( world.player.worldX >> 10 ) + offset, worldY >> 10 );
					world.removeUnit( this );
				}
				// Discarded once more than one and a half screen widths from the player.
				if( Math.abs( frame.screenX - world.player.frame.screenX ) > GameEngine.screenWidth * 3 / 2 )
				{
					world.removeUnit( this );
				}
				move( false, 1 );
				return;
			}
			case 951:
			{
				// Aims straight at the target each tick: the difference is normalised and scaled
				// to 16 px per tick (16384), and the owner's horizontal speed is added so the
				// missile keeps pace with it.
				scratchVecA[ 0 ] = target.worldX;
				scratchVecA[ 1 ] = target.worldY;
				scratchVecB[ 0 ] = worldX;
				scratchVecB[ 1 ] = worldY;
				VectorMath.subtract( scratchVecC, scratchVecA, scratchVecB );
				VectorMath.normalize( scratchVecA, scratchVecC );
				VectorMath.scale( scratchVecB, scratchVecA, 16384 );
				velX = scratchVecB[ 0 ] + owner.velX;
				velY = scratchVecB[ 1 ];
				int x = worldX >> 10;
				int y = worldY >> 10;
				int targetX = target.worldX >> 10;
				int targetY = target.worldY >> 10;
				int reach = world.tileWidth << 1;
				int dx = x - targetX;
				int dy = y - targetY;
				// Within two tiles, compared squared (32 px for a 16 px tile), it blasts and
				// removes both itself and its target.
				if( dx * dx + dy * dy < reach * reach )
				{
					world.spawnBlast( worldX >> 10, worldY >> 10, 0, 972, world.player.velX );
					world.removeUnit( target );
					world.removeUnit( this );
				}
				int halfWidth = frame.bodyBox[ 2 ] >> 1;
				if( facing == 0 )
				{
					halfWidth = -halfWidth;
				}
				world.spawnSmoke( ( worldX + velX >> 10 ) - halfWidth, worldY + velY >> 10, depth >> 10, 172, facing );
				if( worldX >> 10 < world.cameraX )
				{
					world.removeUnit( this );
				}
				move( false, 1 );
				return;
			}
			case 952:
			{
				switch( grabState )
				{
					case 1:
					{
						// When the drop animation ends the claw moves to state 2, marks its
						// owner's action time and shakes the screen.
						if( isAnimDone() )
						{
							playAnim( 1, false );
							grabState = 2;
							owner.markActiveTick();
							Effects.shake();
							break;
						}
						// Until then it slides down 1 px per tick to one tile below its owner,
						// which is kept idle.
						int limit = owner.worldY + ( world.tileHeight << 10 );
						if( worldY < limit )
						{
							worldY += 1024;
							if( worldY > limit )
							{
								worldY = limit;
							}
						}
						EnemyAi.idle( owner );
						// Holding the glow key makes the player target this claw and enter state
						// 43.
						if( Effects.isGlowKeyHeld() )
						{
							world.player.target = this;
							world.player.changeState( 43 );
						}
					}
					break;
					case 2:
						if( isAnimDone() )
						{
							playAnim( 2, true );
							grabState = 3;
						}
					break;
					case 3:
					{
						// Homes on the middle of the target's body (feet minus half its height) at
						// 16 px per tick; touching the target blasts and hurts the player for 200
						// if the hit is accepted.
						scratchVecA[ 0 ] = target.worldX;
						scratchVecA[ 1 ] = target.worldY;
						int halfHeight = target.frame.bodyBox[ 3 ] >> 1;
						scratchVecA[ 1 ] -= halfHeight << 10;
						scratchVecB[ 0 ] = worldX;
						scratchVecB[ 1 ] = worldY;
						VectorMath.subtract( scratchVecC, scratchVecA, scratchVecB );
						VectorMath.normalize( scratchVecA, scratchVecC );
						VectorMath.scale( scratchVecB, scratchVecA, 16384 );
						velX = scratchVecB[ 0 ] + owner.velX;
						velY = scratchVecB[ 1 ];
						int halfWidth = frame.bodyBox[ 2 ] >> 1;
						if( facing == 0 )
						{
							halfWidth = -halfWidth;
						}
						world.spawnSmoke( ( worldX + velX >> 10 ) - halfWidth, worldY + velY >> 10, depth >> 10, 172, facing );
						if( bodiesOverlap( this, target ) )
						{
							world.spawnBlast( worldX >> 10, worldY >> 10, 0, 972, world.player.velX );
							if( world.player.tryAction( 22 ) != 0 )
							{
								world.player.takeHit( this, 200 );
							}
							world.removeUnit( this );
						}
					}
					break;
					default:
					break;
				}
				// Removed once it passes the camera's left edge.
				if( worldX >> 10 < world.cameraX )
				{
					world.removeUnit( this );
				}
				move( false, 1 );
				return;
			}
			case 973:
			{
				if( bodiesOverlap( this, world.player ) )
				{
					explode();
					if( world.player.tryAction( 22 ) != 0 )
					{
						world.player.takeHit( this, 25 );
					}
					world.removeUnit( this );
				}
				if( worldX >> 10 < world.cameraX )
				{
					world.removeUnit( this );
				}
				move( false, 1 );
				return;
			}
			case 974:
			case 986:
				if( isAnimDone() )
				{
					world.removeUnit( this );
				}
				move( false, 1 );
				return;
			case 975:
			case 976:
			case 989:
			case 990:
				// Overlay effects follow the player's position until their animation ends.
				worldX = world.player.worldX;
				worldY = world.player.worldY;
				if( isAnimDone() )
				{
					world.removeUnit( this );
				}
			break;
			case 978:
			{
				// Falls until it lands, then explodes, unlocks scrolling and plays sound 14.
				move( true, 1 );
				if( isOnGround() )
				{
					world.spawnExplosion( worldX >> 10, worldY >> 10 );
					world.removeUnit( this );
					world.setScrollLocked( false );
					World.playSound( 14 );
				}
				return;
			}
			case 979:
			{
				move( true, 1 );
				world.constrain( this );
				switch( moveState )
				{
					case 1:
					{
						// The reached flags test the step from prev to the current value. With
						// velX 0 while x is not reached, the boomerang turns and heads back to its
						// owner.
						boolean reachedX = Effects.inBetween( prevX, moveTargetX, worldX );
						boolean reachedZ = Effects.inBetween( prevDepth, moveTargetDepth, depth );
						if( !reachedX && velX == 0 )
						{
							playAnimRaw( 9, true );
							moveTargetX = owner.worldX;
							moveTargetDepth = depth;
							moveState = 3;
							flipFacing();
							return;
						}
						// Reaching both targets starts an 8 tick pause in anim 10.
						if( reachedX && reachedZ )
						{
							playAnimRaw( 10, true );
							waitTicks = 0;
							moveState = 2;
							stopMotion();
							velZ = 0;
							return;
						}
						// Otherwise it flies at 25 px per tick along the x/depth direction to the
						// target, zeroing the axis already reached, and hits any enemy it
						// overlaps.
						scratchVecA[ 0 ] = moveTargetX;
						scratchVecA[ 1 ] = moveTargetDepth;
						scratchVecB[ 0 ] = worldX;
						scratchVecB[ 1 ] = depth;
						VectorMath.subtract( scratchVecC, scratchVecA, scratchVecB );
						VectorMath.normalize( scratchVecA, scratchVecC );
						VectorMath.scale( scratchVecB, scratchVecA, 25600 );
						velX = scratchVecB[ 0 ];
						velZ = scratchVecB[ 1 ];
						if( reachedX )
						{
							velX = 0;
						}
						if( reachedZ )
						{
							velZ = 0;
						}
						hitEnemiesInPath();
						return;
					}
					case 2:
						// After 8 ticks it turns and heads for the owner's current x at its own
						// depth.
						if( ++waitTicks > 8 )
						{
							playAnimRaw( 9, true );
							moveTargetX = owner.worldX;
							moveTargetDepth = depth;
							moveState = 3;
							flipFacing();
							return;
						}
						hitEnemiesInPath();
						return;
					case 3:
					{
						boolean reachedX = Effects.inBetween( prevX, moveTargetX, worldX );
						boolean reachedZ = Effects.inBetween( prevDepth, moveTargetDepth, depth );
						// The player's body, reaching one extra body width in the player's facing,
						// touching the boomerang counts as a catch: the owner plays anim 11,
						// BoomerangTask moves to phase 3 and the boomerang is removed.
						if( bodyReach( world.player, this, 2 ) )
						{
							reachedX = true;
							reachedZ = true;
						}
						if( reachedX && reachedZ )
						{
							owner.playAnim( 11, false );
							BoomerangTask.phase = 3;
							world.removeUnit( this );
							return;
						}
						scratchVecA[ 0 ] = moveTargetX;
						scratchVecA[ 1 ] = moveTargetDepth;
						scratchVecB[ 0 ] = worldX;
						scratchVecB[ 1 ] = depth;
						VectorMath.subtract( scratchVecC, scratchVecA, scratchVecB );
						VectorMath.normalize( scratchVecA, scratchVecC );
						VectorMath.scale( scratchVecB, scratchVecA, 25600 );
						velX = scratchVecB[ 0 ];
						velZ = scratchVecB[ 1 ];
						if( reachedX )
						{
							velX = 0;
						}
						if( reachedZ )
						{
							velZ = 0;
						}
						hitEnemiesInPath();
						return;
					}
					case 4:
						if( ++waitTicks > 8 )
						{
							world.removeUnit( this );
						}
					break;
					default:
					break;
				}
				return;
			}
			case 980:
				return;
			case 981:
			{
				// Rises; after anim 3 ends it loops anim 4 and climbs six times as fast.
				move( false, 1 );
				if( frame.anim.animId == 3 && isAnimDone() )
				{
					playAnimRaw( 4, true );
					velZ *= 6;
				}
				if( worldY + depth < 0 )
				{
					// Once above the top (worldY plus depth below 0) it raises the shared
					// SpawnCounter; at 4 or more it also drops four debris units (982) at points
					// scattered over half a screen width starting a quarter screen left of the
					// player, each delayed 20 to 25 ticks.
					if( ++SpawnCounter.count >= 4 )
					{
						Effects.scatterPoints( ( world.player.worldX >> 10 ) - GameEngine.screenWidth / 4,
								world.player.worldY >> 10, GameEngine.screenWidth / 2, 4, 2 );
						Effects.stopMarkers();
						for( int i = 0; i < 4; i++ )
						{
							int x = Effects.scatterPositions[ i ][ 0 ];
							int y = Effects.scatterPositions[ i ][ 1 ];
							GameUnit debris;
							if( ( debris = world.obtainUnit() ) != null )
							{
								debris.init( Effects.sharedState, 982, null, x, y, 0 );
								debris.skipFrames = MathUtil.random( 20, 25 );
								world.addUnit( debris );
							}
						}
						Effects.clearMarkers();
					}
					world.removeUnit( this );
				}
				return;
			}
			case 982:
			{
				if( isAnimDone() )
				{
					world.removeUnit( this );
					return;
				}
				int frameIndex = frame.anim.frameIndex;
				// Blasts once, on the tick the frame index first reaches 5; lastFrameIndex starts
				// at -1.
				if( lastFrameIndex < 5 && frameIndex >= 5 )
				{
					blastArea();
				}
				lastFrameIndex = frameIndex;
				return;
			}
			case 983:
			{
				move( true, 1 );
				if( isOnGround() )
				{
					// First landing bounces it at 5 px per tick, the second at 2.5, the third
					// stops it in anim 2, and it explodes when that ends.
					if( phase == 0 )
					{
						phase = 1;
						velZ = -5120;
						return;
					}
					if( phase == 1 )
					{
						velZ = -2560;
						phase = 2;
						return;
					}
					if( phase == 2 )
					{
						phase = 3;
						playAnim( 2, false );
						stopMotion();
						return;
					}
					if( isAnimDone() )
					{
						world.spawnExplosion( worldX >> 10, worldY >> 10 );
						world.removeUnit( this );
					}
				}
				return;
			}
			case 1000:
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			{
				// Type 1003 also follows the player's height; all these effects leave when their
				// animation ends.
				if( typeId == 1003 )
				{
					worldX = world.player.worldX;
					worldY = world.player.worldY;
					depth = world.player.depth;
				}
				if( frame.anim.isFinished() )
				{
					world.removeUnit( this );
				}
				return;
			}
			default:
			break;
		}
	}
	
	public final boolean isOnBlockList()
	{
		// Linear scan over world.frozenIds. Units on the list skip the rest of update and take no
		// damage.
		for( int i = 0; i < world.frozenIds.size(); i++ )
		{
			if( instanceId == ( (Integer)world.frozenIds.elementAt( i ) ).intValue() )
			{
				return true;
			}
		}
		return false;
	}
	
	public final void setDrawEnabled( boolean draw )
	{
		drawEnabled = draw;
	}
	
	public final void render( Graphics g, int screenOffsetX, int screenOffsetY )
	{
		// Off-screen units are culled on x only: the frame's left edge at or past the screen
		// width, or its right edge at or left of 0, skips drawing. Type 982 is never culled.
		if( typeId != 982 )
		{
			frame.computeFrameRect();
			frameWidth = frame.frameRect[ 2 ];
			frameLeft = frame.frameRect[ 0 ];
			int drawLeft = screenOffsetX + World.scaleX( worldX >> 10 ) + frameLeft;
			boolean onScreen;
			if( drawLeft >= GameEngine.screenWidth )
			{
				onScreen = false;
			}
			else
			{
				onScreen = drawLeft + frameWidth > 0;
			}
			if( !onScreen )
			{
				return;
			}
		}
		updateFacingFrame();
		int renderX = World.scaleX( worldX >> 10 );
		int renderY = World.scaleY( worldY >> 10 );
		int ox = renderX + screenOffsetX;
		int oy = renderY + screenOffsetY;
		// Height is drawn as a vertical offset: negative depth lifts the sprite.
		int lift = depth >> 10;
		int sink = 0;
		shadowHeight = 0;
		ClipStack.resetClip( g );
		switch( typeId )
		{
			case 0:
			case 2:
			case 114:
			case 116:
			case 137:
			case 140:
			case 163:
			case 165:
			case 166:
			case 167:
			case 176:
			case 177:
			case 188:
			case 189:
			case 190:
			case 195:
			case 199:
			case 200:
				// The shadow is an ellipse drawn as two half arcs meeting under the feet, spanning
				// the frame's left extent and the rest of its width, one tenth of the frame height
				// tall.
				if( drawEnabled )
				{
					this.frame.computeFrameRect();
					int left = Math.abs( frame.frameRect[ 0 ] );
					int right = frame.frameRect[ 2 ] - left;
					shadowHeight = frame.frameRect[ 3 ];
					shadowOffset = 0;
					int tileX = ( worldX >> 10 ) / world.tileWidth;
					int tileY = ( worldY >> 10 ) / world.tileHeight;
					if( world.tileAt( tileX, tileY, this ) == 1 )
					{
						// standing in water: the sprite sinks and the shadow is tinted
						sink = frame.frameRect[ 3 ] / 7;
						// sink is a seventh of the frame height, e.g. 10 for a 70 px frame; it
						// lowers the sprite and is kept for shootAt. When the feet are on screen
						// the clip then stops at their row, hiding the sunken part.
						shadowOffset = sink;
						Effects.drawArc( g, ox - left, oy - frame.frameRect[ 3 ] / 20, left << 1, frame.frameRect[ 3 ] / 10,
								10708296, 90, 180 );
						Effects.drawArc( g, ox - right, oy - frame.frameRect[ 3 ] / 20, right << 1, frame.frameRect[ 3 ] / 10,
								10708296, 270, 180 );
						if( oy < GameEngine.screenHeight )
						{
							ClipStack.clip( g, GameEngine.screenWidth, oy );
						}
						break;
					}
					Effects.drawArc( g, ox - left, oy - frame.frameRect[ 3 ] / 20, left << 1, frame.frameRect[ 3 ] / 10, 0,
							90, 180 );
					Effects.drawArc( g, ox - right, oy - frame.frameRect[ 3 ] / 20, right << 1, frame.frameRect[ 3 ] / 10, 0,
							270, 180 );
				}
			break;
			default:
			break;
		}
		// The back overlay is drawn before the sprite and dropped once its animation ends.
		if( ( isFirstPlayer() || isSecondPlayer() ) && backOverlay != null )
		{
			backOverlay.worldX = worldX;
			backOverlay.worldY = worldY;
			backOverlay.render( g, screenOffsetX, screenOffsetY );
			if( backOverlay.isAnimDone() )
			{
				backOverlay.frozen = false;
				backOverlay = null;
			}
		}
		// During the first half of its animation, type 982 draws a ring that grows by 1 px per
		// frame up to 32.
		if( typeId == 982 && frame.anim.frameIndex < frame.anim.frameCount / 2 )
		{
			effectRadius++;
			if( effectRadius > 32 )
			{
				effectRadius = 32;
			}
			effectRadiusHalf = effectRadius >> 1;
			Effects.drawArc( g, ox - ( effectRadius >> 1 ), oy - ( effectRadiusHalf >> 1 ), effectRadius, effectRadiusHalf,
					0, 0, 360 );
		}
		// The palette is reapplied on every draw.
		setPalette( palette );
		this.frame.draw( g, ox, oy + sink + lift );
		if( effectUnit != null )
		{
			effectUnit.worldX = worldX;
			effectUnit.worldY = worldY;
			effectUnit.depth = depth;
			effectUnit.render( g, screenOffsetX, screenOffsetY );
		}
		if( ( isFirstPlayer() || isSecondPlayer() ) && frontOverlay != null )
		{
			frontOverlay.worldX = worldX;
			frontOverlay.worldY = worldY;
			frontOverlay.render( g, screenOffsetX, screenOffsetY );
			if( frontOverlay.isAnimDone() )
			{
				frontOverlay.frozen = false;
				frontOverlay = null;
			}
		}
		// The prompt floats twice the frame height above the sprite (three times for 187). In
		// state 2 the bar fills mashCount/20 of the frame width, e.g. 15 px of 30 at 10 presses.
		if( ( typeId == 188 || typeId == 187 ) && promptState != 4 )
		{
			this.frame.computeFrameRect();
			int raise = this.frame.frameRect[ 3 ] << 1;
			if( typeId == 187 )
			{
				raise = raise * 3 >> 1;
			}
			int promptY = oy + sink + lift - raise;
			switch( promptState )
			{
				case 1:
					Effects.drawPrompt( g, ox, promptY );
				break;
				case 2:
				{
					Effects.drawPrompt( g, ox, promptY );
					ClipStack.resetClip( g );
					int w = this.frame.frameRect[ 2 ];
					int fill = mashCount * w / 20;
					Effects.fillBar( g, ox - ( w >> 1 ), promptY + Effects.promptHeight, w, fill, 16777215, 12063507 );
				}
				break;
				default:
				break;
			}
		}
		ClipStack.resetClip( g );
	}
	
	/**
	 * The same range test as the prompt branch of update, false once the prompt is finished.
	 */
	public final boolean isPlayerNear()
	{
		if( this.promptState == 4 )
		{
			return false;
		}
		int dx = Math.abs( world.player.worldX - this.worldX ) >> 10;
		int dy = Math.abs( world.player.worldY - this.worldY ) >> 10;
		int rangeX = 2 * world.tileWidth;
		int rangeY = 2 * world.tileHeight;
		if( this.typeId == 187 )
		{
			rangeY = ( rangeY * 3 ) >> 1;
		}
		if( dx < rangeX && dy < rangeY )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * restart resets even a finished prompt; without it a finished one stays finished.
	 */
	private void resetPrompt( boolean restart )
	{
		if( !restart && this.promptState == 4 )
		{
			return;
		}
		mashCount = 0;
		promptState = 1;
	}
	
	/**
	 * Sends a boomerang out in front of its owner: the x target is 30% of the view width plus half
	 * the frame width ahead, e.g. 72 + 8 = 80 px for a 240 px view and a 16 px frame, and the
	 * depth target is lift px up. velX starts at 1 so the velX == 0 check in phase 1 does not turn
	 * it back on its first tick.
	 */
	public final void launchToward( int lift )
	{
		hitAction = 23;
		int ownerX = owner.worldX >> 10;
		frame.computeFrameRect();
		int halfW = frame.frameRect[ 2 ] / 2;
		int rise = lift << 10;
		int boxX;
		if( owner.facing == 0 )
		{
			boxX = ownerX - ( world.viewWidth * 3 / 10 + halfW );
		}
		else
		{
			boxX = ownerX + ( world.viewWidth * 3 / 10 + halfW );
		}
		moveTargetX = ( boxX << 10 );
		moveTargetDepth = -rise;
		moveState = 1;
		velX = 1;
	}
	
	private void flipFacing()
	{
		if( facing == 0 )
		{
			facing = 1;
			return;
		}
		facing = 0;
	}
	
	/**
	 * The first enemy the shot's (or thrown weapon's) attack box meets in its lane takes its hit
	 * action and 100 damage; true if one did.
	 */
	private boolean hitFirstEnemy()
	{
		// Stops at the first enemy that accepts; knockback 4 applies only to action 23.
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( isEnemy( unit ) && attackHits( this, unit ) )
			{
				unit.lastAttacker = this;
				if( unit.tryAction( hitAction ) != 0 )
				{
					unit.faceOncoming( this );
					if( hitAction == 23 )
					{
						knockBack( unit, 4 );
					}
					spawnHitEffect( unit, false, true );
					unit.takeHit( this, 100 );
					World.onUnitHit( unit );
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Unlike hitFirstEnemy, every overlapping enemy that accepts takes the hit, for 50 each.
	 */
	private void hitEnemiesInPath()
	{
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( isEnemy( unit ) && attackHits( this, unit ) )
			{
				unit.lastAttacker = this;
				if( unit.tryAction( 23 ) != 0 )
				{
					unit.faceOncoming( this );
					knockBack( unit, 4 );
					spawnHitEffect( unit, false, true );
					unit.takeHit( this, 50 );
					World.onUnitHit( unit );
				}
			}
		}
	}
	
	/**
	 * Blasts one body width ahead of the unit (at its own x for the drone) and removes it.
	 */
	public final void explode()
	{
		int offset = frame.bodyBox[ 2 ];
		if( isDrone() )
		{
			offset = 0;
		}
		world.spawnBlast( ( worldX >> 10 ) + offset, worldY >> 10, 0, 972, world.player.velX );
		world.removeUnit( this );
	}
	
	/**
	 * Hurts everything near this unit except itself: the ball boss when a two by two tile box
	 * around this unit meets its body (200), breakable props within reach through onBlast, and
	 * players and enemies within reach, knocked back 6 and hurt 250 for the player and 200 for
	 * others.
	 */
	private void blastArea()
	{
		int count = world.units.size();
		for( int idx = 0; idx < count; idx++ )
		{
			GameUnit candidate = (GameUnit)world.units.elementAt( idx );
			if( candidate != this )
			{
				if( candidate.isBallBoss() )
				{
					int rw = world.tileWidth << 1;
					int rh = world.tileHeight << 1;
					if( rectHitsBody( ( worldX >> 10 ) - rw / 2, ( worldY >> 10 ) - rh / 2, rw, rh, candidate )
							&& candidate.tryAction( 23 ) != 0 )
					{
						candidate.lastAttacker = this;
						candidate.takeHit( this, 200 );
					}
				}
				else if( !isEnemy( candidate ) && !candidate.isFirstPlayer() && !candidate.isSecondPlayer() )
				{
					if( World.isBreakable( candidate ) && isNear( this, candidate, 2, 2 ) )
					{
						candidate.onBlast( this );
					}
				}
				else if( isNear( this, candidate, 2, 2 ) )
				{
					// tryAction faces the airborne hero toward lastAttacker, so it is set first.
					candidate.lastAttacker = this;
					if( candidate.tryAction( 23 ) != 0 )
					{
						knockBack( candidate, 6 );
						if( candidate == world.player )
						{
							candidate.takeHit( this, 250 );
						}
						else
						{
							candidate.takeHit( this, 200 );
						}
					}
				}
			}
		}
	}
	
	/**
	 * The rectangle is in world pixels; both its size and the body size pass through
	 * World.scaleLength before the overlap test.
	 */
	private static boolean rectHitsBody( int rx, int ry, int rw, int rh, GameUnit unit )
	{
		if( unit.frame.bodyBoxCount <= 0 )
		{
			return false;
		}
		int boxX = unit.worldX >> 10;
		int boxY = unit.worldY >> 10;
		int tx = boxX + unit.frame.bodyBox[ 0 ];
		int ty = boxY + unit.frame.bodyBox[ 1 ];
		int tw = unit.frame.bodyBox[ 2 ];
		int th = unit.frame.bodyBox[ 3 ];
		return Effects.rectsOverlap( rx, ry, World.scaleLength( rw ), World.scaleLength( rh ), tx, ty,
				World.scaleLength( tw ), World.scaleLength( th ) );
	}
	
	private static boolean isNear( GameUnit g1, GameUnit g2, int reachX, int reachY )
	{
		int x1 = ( g1.worldX >> 10 );
		int y1 = ( g1.worldY >> 10 );
		int x2 = ( g2.worldX >> 10 );
		int y2 = ( g2.worldY >> 10 );
		// reachX is ignored; horizontal reach is always two tiles, and reachY sets vertical reach
		// in tiles.
		if( Math.abs( x1 - x2 ) < world.tileWidth << 1 && Math.abs( y1 - y2 ) < world.tileHeight * reachY )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Adds both heal overlays and caps hp at maxHp, e.g. 800 + 600 becomes 1000; displayedHp jumps
	 * straight to the new value.
	 */
	private void heal( int amount )
	{
		backOverlay = world.createEffect( 989 );
		frontOverlay = world.createEffect( 990 );
		this.hp += amount;
		if( this.hp > this.maxHp )
		{
			this.hp = this.maxHp;
		}
		this.displayedHp = this.hp;
	}
	
	/**
	 * A step that would reach or pass a lane edge snaps worldY to that edge and returns false, so
	 * the caller does not move further.
	 */
	private boolean canMoveLane( int offset )
	{
		int newY = worldY + offset;
		int boundBase = ( world.fieldTop << 10 );
		if( newY <= ( laneTop + boundBase ) )
		{
			worldY = ( laneTop + boundBase );
			return false;
		}
		if( newY >= ( laneBottom + boundBase ) )
		{
			worldY = ( laneBottom + boundBase );
			return false;
		}
		return true;
	}
	
	/**
	 * Snaps worldY into the lane without touching speed.
	 */
	private void clampLane()
	{
		int base = ( world.fieldTop << 10 );
		if( worldY < ( laneTop + base ) )
		{
			worldY = ( laneTop + base );
		}
		if( worldY > ( laneBottom + base ) )
		{
			worldY = ( laneBottom + base );
		}
	}
	
	/**
	 * Like canMoveLane but allows landing exactly on an edge.
	 */
	public final boolean staysInLane( int offset )
	{
		int newY = worldY + offset;
		int groundY = ( world.fieldTop << 10 );
		if( newY < ( laneTop + groundY ) )
		{
			worldY = laneTop + groundY;
			return false;
		}
		if( newY > ( laneBottom + groundY ) )
		{
			worldY = laneBottom + groundY;
			return false;
		}
		return true;
	}
	
	/**
	 * Requires the bottom of the player's body to lie within the vertical span of this unit's
	 * attack box, then tests overlap with the attack box shifted down by depth.
	 */
	private boolean hitsPlayer( boolean flag )
	{
		if( frame.attackBoxCount > 0 )
		{
			int ax = this.frame.screenX + this.frame.attackBox[ 0 ];
			int ay = this.frame.screenY + this.frame.attackBox[ 1 ];
			int ah = this.frame.attackBox[ 3 ];
			int aw = this.frame.attackBox[ 2 ];
			int lift = depth >> 10;
			if( world.player != null && world.player.frame.bodyBoxCount > 0 )
			{
				int bx = world.player.frame.screenX + world.player.frame.bodyBox[ 0 ];
				int by = world.player.frame.screenY + world.player.frame.bodyBox[ 1 ];
				int bh = world.player.frame.bodyBox[ 3 ];
				int bw = world.player.frame.bodyBox[ 2 ];
				if( by + bh >= ay && by + bh <= ay + ah && Effects.rectsOverlap( ax, ay + lift, aw, ah, bx, by, bw, bh ) )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test as hitsPlayer against any victim, switching to the alternate attack box when the
	 * attacker has one.
	 */
	private boolean attackHits( GameUnit attacker, GameUnit victim )
	{
		int ax = frame.screenX + frame.attackBox[ 0 ];
		int ay = frame.screenY + frame.attackBox[ 1 ];
		int ah = frame.attackBox[ 3 ];
		int aw = frame.attackBox[ 2 ];
		int lift = depth >> 10;
		if( attacker.frame.altAttackBoxCount > 0 )
		{
			ax = frame.screenX + frame.altAttackBox[ 0 ];
			ay = frame.screenY + frame.altAttackBox[ 1 ];
			ah = frame.altAttackBox[ 2 ];
			aw = frame.altAttackBox[ 3 ];
		}
		if( victim != null && victim.frame.bodyBoxCount > 0 )
		{
			int bx = victim.frame.screenX + victim.frame.bodyBox[ 0 ];
			int by = victim.frame.screenY + victim.frame.bodyBox[ 1 ];
			int bh = victim.frame.bodyBox[ 3 ];
			int bw = victim.frame.bodyBox[ 2 ];
			if( by + bh >= ay && by + bh <= ay + ah && Effects.rectsOverlap( ax, ay + lift, aw, ah, bx, by, bw, bh ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both bodies are shifted by the same camera and field offsets, so only their relative
	 * position matters.
	 */
	private static boolean bodiesOverlap( GameUnit first, GameUnit second )
	{
		if( first.frame.bodyBoxCount > 0 && second.frame.bodyBoxCount > 0 )
		{
			int x1 = ( first.worldX >> 10 ) - world.cameraX;
			int y1 = first.worldY >> 10;
			int ox1 = first.frame.bodyBox[ 0 ];
			int oy1 = first.frame.bodyBox[ 1 ];
			int x2 = ( second.worldX >> 10 ) - world.cameraX;
			int y2 = second.worldY >> 10;
			int ox2 = second.frame.bodyBox[ 0 ];
			int oy2 = second.frame.bodyBox[ 1 ];
			return Effects.rectsOverlap( x1 + ox1, y1 + oy1 - world.fieldTop, first.frame.bodyBox[ 2 ], first.frame.bodyBox[ 3 ],
					x2 + ox2, y2 + oy2 - world.fieldTop, second.frame.bodyBox[ 2 ], second.frame.bodyBox[ 3 ] );
		}
		return false;
	}
	
	/**
	 * Lets other code end an arrival without the type 136 animation finishing.
	 */
	public static void markArrived()
	{
		arrived = true;
		arrivalFlag = 1;
	}
	
	/**
	 * Caches the frame's left and right offsets in statics and places the unit at once, facing
	 * inward.
	 */
	public final void startArrival( int side )
	{
		frame.computeFrameRect();
		arrivalRight = ( arrivalLeft = frame.frameRect[ 0 ] ) + frame.frameRect[ 2 ];
		arrivalSide = side;
		arrived = false;
		placeForArrival();
		updateFacingFrame();
	}
	
	public static boolean hasArrived()
	{
		return arrived;
	}
	
	/**
	 * Side 0 puts the frame's left edge a quarter of the way into the view, facing 0; otherwise
	 * the right edge sits at three quarters, facing 1. The row is the middle of the field, e.g.
	 * left edge at camera + 60 for a 240 px view.
	 */
	private void placeForArrival()
	{
		if( arrivalSide == 0 )
		{
			worldX = world.cameraX - arrivalLeft + world.viewWidth / 4 << 10;
			facing = 0;
		}
		else
		{
			worldX = world.cameraX + world.viewWidth * 3 / 4 - arrivalRight << 10;
			facing = 1;
		}
		worldY = world.fieldTop + world.fieldHeight / 2 << 10;
	}
	
	/**
	 * Starts one frame width further right and heads for the view's centre; exitStep is 1/50 of
	 * that distance, so the branch in update slows the unit as it gets closer.
	 */
	public final void startExit()
	{
		playAnim( 0, true );
		frame.computeFrameRect();
		exitOffset = frame.frameRect[ 2 ] << 10;
		worldX += exitOffset;
		accelX = 0;
		velX = -World.scaleX( 40960 );
		exitTargetX = world.cameraX + world.viewWidth / 2 << 10;
		exitStep = Math.abs( worldX - exitTargetX ) / 50;
	}
	
	/**
	 * Only moves on from anim 3, the parked state the exit reaches.
	 */
	public final void advanceExit()
	{
		if( frame.anim.animId == 3 )
		{
			playAnim( 4, false );
		}
	}
	
	public static boolean hasFlag( int value, int flag )
	{
		if( ( value & flag ) != 0 )
		{
			return true;
		}
		return false;
	}
	
	private void switchState( int state )
	{
		if( animator != null )
		{
			animator.switchTo( state );
		}
	}
	
	/**
	 * The id comes from World and is used as a bit by alreadyHit and markHit.
	 */
	public final void newAttackId()
	{
		attackId = World.nextAttackId();
	}
	
	public final void clearHitMask()
	{
		hitMask = 0;
	}
	
	/**
	 * Type 138 heals 600 and 142 heals 300; any item passed in is removed.
	 */
	public static void collectItem( GameUnit item )
	{
		switch( item.typeId )
		{
			case 138:
				world.player.heal( 600 );
			break;
			case 142:
				world.player.heal( 300 );
			break;
			default:
			break;
		}
		world.removeUnit( item );
	}
	
	public final void releaseGrab()
	{
		// Throws the grabbed unit forward at 17.5 px per tick before World.scaleVelocity, 1 px
		// above this unit's row, with a small downward speed and gravity on. Its hit list is
		// emptied so it can be hit again.
		int speed = 350;
		if( facing == 0 )
		{
			speed = -350;
		}
		int anim;
		if( ( anim = releaseAnim( grabbed ) ) != -1 )
		{
			grabbed.playAnim( anim, true );
		}
		if( grabbed.hitList != null )
		{
			grabbed.hitList.removeAllElements();
		}
		grabbed.velX = World.scaleVelocity( speed * 5120 / 100 );
		grabbed.worldY = worldY - 1024;
		grabbed.velZ = World.scaleVelocity( 4096 );
		grabbed.gravityEnabled = true;
		grabbed = null;
		stopMotion();
	}
	
	/**
	 * Anim the grabbed unit plays while held; props 120 and 123 use the one after their current
	 * anim, and -1 means the type has none.
	 */
	public final int grabbedAnim()
	{
		switch( grabbed.typeId )
		{
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				return 13;
			case 120:
			case 123:
				return grabbed.frame.anim.animId + 1;
			case 137:
				return 9;
			case 176:
			case 177:
				return 15;
			default:
				return -1;
		}
	}
	
	/**
	 * Anim for a unit being released; same rules as grabbedAnim, plus 5 for the chooser boss.
	 */
	public static int releaseAnim( GameUnit unit )
	{
		switch( unit.typeId )
		{
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				return 14;
			case 120:
			case 123:
				return unit.frame.anim.animId + 1;
			case 137:
				return 10;
			case 176:
			case 177:
				return 16;
			case 195:
				return 5;
			default:
				return -1;
		}
	}
	
	public static int stunAnim( GameUnit unit )
	{
		switch( unit.typeId )
		{
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				return 7;
			case 120:
			case 123:
				return unit.frame.anim.animId + 1;
			case 137:
				return 7;
			case 176:
			case 177:
				return 9;
			case 195:
				return 5;
			default:
				return -1;
		}
	}
	
	/**
	 * The enemy set that combat, spawning, hazards and knockdown checks share.
	 */
	public static final boolean isEnemy( GameUnit unit )
	{
		switch( unit.typeId )
		{
			case 114:
			case 116:
			case 137:
			case 165:
			case 166:
			case 167:
			case 168:
			case 176:
			case 177:
			case 184:
			case 191:
			case 195:
			case 197:
			case 199:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Clears both the pressed and held key states, so a press is handled once.
	 */
	public static final void clearKeys()
	{
		SoftKeys.pressedKeys = 0;
		SoftKeys.heldKeys = 0;
	}
	
	/**
	 * A fragile held item loses its bounces before being dropped, then the new item is taken and
	 * its palette applied. Uses come from the current carryKind: 8, 18 or 3, otherwise 0.
	 */
	public final void pickUp( GameUnit item )
	{
		if( heldItem != null && heldItem.isFragile() )
		{
			heldItem.bounceLeft = 0;
		}
		dropHeld();
		heldItem = item;
		setPalette( world.heldPalette( item ) );
		int uses = 0;
		switch( carryKind )
		{
			case 4:
				uses = 8;
			break;
			case 5:
				uses = 18;
			break;
			case 6:
				uses = 3;
			break;
			default:
			break;
		}
		ammo = uses;
		World.onPickUp( item );
	}
	
	/**
	 * The animation is reapplied so the new palette shows at once.
	 */
	private void setPalette( int value )
	{
		frame.anim.variant = value;
		palette = value;
		frame.applyAnim();
	}
	
	/**
	 * Players return to palette 1 after dropping.
	 */
	public final void dropHeld()
	{
		if( heldItem != null )
		{
			frame.computeFrameRect();
			World.dropHeld( heldItem, this );
			heldItem = null;
			if( isFirstPlayer() )
			{
				setPalette( 1 );
				return;
			}
			if( isSecondPlayer() )
			{
				setPalette( 1 );
			}
		}
	}
	
	/**
	 * Moves a prop from anim 1, 4 or 7 to 2, 5 or 8, the anims the prop branches of update topple
	 * or shatter on once grounded.
	 */
	public final void breakStep()
	{
		int anim = -1;
		switch( typeId )
		{
			case 120:
				if( frame.anim.animId == 1 )
				{
					anim = 2;
				}
				else if( frame.anim.animId == 4 )
				{
					anim = 5;
				}
				else if( frame.anim.animId == 7 )
				{
					anim = 8;
				}
				if( anim >= 0 )
				{
					playAnim( anim, false );
					return;
				}
			break;
			case 123:
				if( frame.anim.animId == 1 )
				{
					anim = 2;
				}
				else if( frame.anim.animId == 4 )
				{
					anim = 5;
				}
				else if( frame.anim.animId == 7 )
				{
					anim = 8;
				}
				if( anim >= 0 )
				{
					playAnim( anim, false );
				}
			break;
			default:
			break;
		}
	}
	
	/**
	 * Lifts the grabbed unit to 95% of this unit's frame height with gravity off, e.g. 57 px for a
	 * 60 px frame, and plays its held anim.
	 */
	public final void holdGrabbed()
	{
		grabbed.gravityEnabled = false;
		frame.computeFrameRect();
		int height = frame.frameRect[ 3 ];
		grabbed.depth = -( height * 95 / 100 ) << 10;
		int anim = -1;
		switch( grabbed.typeId )
		{
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				anim = 13;
			break;
			case 137:
				anim = 9;
			break;
			case 176:
			case 177:
				anim = 15;
			break;
			default:
			break;
		}
		if( anim >= 0 )
		{
			grabbed.playAnim( anim, false );
		}
	}
	
	/**
	 * The returned unit is the first one found, and each match links to the next, so walking
	 * nextInList from the return value visits every match.
	 */
	public final GameUnit pickTargetAhead()
	{
		// Rebuilds nextInList for every match on each call, so an older chain is overwritten.
		GameUnit first = null;
		GameUnit last = null;
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( isEnemy( unit ) && !alreadyHit( this, unit ) && canHitFacing( this, unit ) )
			{
				if( last == null )
				{
					first = unit;
					last = unit;
				}
				else
				{
					last.nextInList = unit;
					last = unit;
				}
			}
		}
		if( last != null )
		{
			last.nextInList = null;
		}
		return first;
	}
	
	/**
	 * The player, when this unit's swing has not hit them yet and can reach them in front.
	 */
	public final GameUnit findPlayerTarget()
	{
		if( !alreadyHit( this, world.player ) && canHitFacing( this, world.player ) )
		{
			return world.player;
		}
		return null;
	}
	
	/**
	 * Needs an attack box on this unit and a body or react box on the victim. The mark goes at a
	 * random x in the overlap of the attack box's top half with the victim's body, at the middle
	 * of that half box; min and max are sorted, so boxes that do not overlap still give a range. A
	 * spark is added for players, heavy hitters and props 120/123 when asked: 15 for a heavy
	 * attack, otherwise 0 or 8 at random.
	 */
	public final void spawnHitEffect( GameUnit victim, boolean withSpark, boolean withHitMark )
	{
		if( frame.attackBoxCount <= 0 && frame.altAttackBoxCount <= 0
				|| victim.frame.bodyBoxCount <= 0 && victim.frame.reactBoxCount <= 0 )
		{
			return;
		}
		int x2 = victim.worldX >> 10;
		int y2 = victim.worldY >> 10;
		int tx2 = x2 + victim.frame.bodyBox[ 0 ];
		int ty2 = y2 + victim.frame.bodyBox[ 1 ];
		int w2 = victim.frame.bodyBox[ 2 ];
		int h2 = victim.frame.bodyBox[ 3 ];
		int ax = worldX >> 10;
		int ay = worldY + depth >> 10;
		int tx1 = ax + frame.attackBox[ 0 ];
		int ty1 = ay + frame.attackBox[ 1 ];
		int w1 = frame.attackBox[ 2 ];
		int h1 = frame.attackBox[ 3 ] >> 1;
		int r1 = tx1 + w1;
		int b1 = ty1 + h1;
		int r2 = tx2 + w2;
		int b2 = ty2 + h2;
		int mid = b1 + ty1 >> 1;
		int ix1 = Math.max( tx1, tx2 );
		int ix2 = Math.min( r1, r2 );
		int iy1 = Math.max( ty1, ty2 );
		int iy2 = Math.min( b1, b2 );
		int minX = Math.min( ix1, ix2 );
		int maxX = Math.max( ix1, ix2 );
		int markX = MathUtil.random( minX, maxX );
		int minY = Math.min( iy1, iy2 );
		int maxY = Math.max( iy1, iy2 );
		if( ( isFirstPlayer() || isSecondPlayer() || World.isHeavyHitter( this ) || typeId == 123 || typeId == 120 )
				&& withSpark )
		{
			int sparkX = MathUtil.random( minX, maxX );
			int sparkY = MathUtil.random( minY, maxY );
			int effect;
			if( isHeavyAttack() )
			{
				effect = 15;
			}
			else
			{
				effect = RandomUtil.coinFlip() ? 0 : 8;
			}
			world.spawnHitSpark( sparkX, sparkY, 0, facing, effect );
		}
		if( withHitMark )
		{
			world.spawnHitSpark( markX, mid, 0, facing, hitEffectType() );
		}
	}
	
	private static boolean alreadyHit( GameUnit attacker, GameUnit victim )
	{
		if( ( attacker.attackId & victim.hitMask ) != 0 )
		{
			return true;
		}
		return false;
	}
	
	public static final void markHit( GameUnit attacker, GameUnit victim )
	{
		victim.hitMask |= attacker.attackId;
	}
	
	/**
	 * Wears the held item once per attack id, however many targets the attack reaches.
	 */
	public final void wearHeld()
	{
		if( heldItem != null && attackId != lastAttackId )
		{
			lastAttackId = attackId;
			heldItem.durability--;
		}
	}
	
	public final boolean facesEnemy()
	{
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( isEnemy( unit ) && isFacing( this, unit ) )
			{
				return true;
			}
		}
		return false;
	}
	
	public final boolean facesPlayer()
	{
		if( isFacing( this, world.player ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Anim this enemy type plays while grabbing, -1 for types that cannot.
	 */
	public final int grabAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				code = 10;
			break;
			case 137:
				code = 15;
			break;
			case 176:
			case 177:
				code = 12;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int heldAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				code = 9;
			break;
			case 137:
				code = 14;
			break;
			case 176:
			case 177:
				code = 11;
			break;
			default:
			break;
		}
		return code;
	}
	
	/**
	 * Returns the first enemy that can be grabbed on the given side, none while the grab cooldown
	 * runs. canGrab asks the candidate for action 2, so a returned enemy has already switched
	 * state.
	 */
	public final GameUnit findGrabbable( int side )
	{
		if( grabCooldown > 0 )
		{
			return null;
		}
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( isEnemy( unit ) && canGrab( side, this, unit, 2 ) )
			{
				return unit;
			}
		}
		return null;
	}
	
	public final GameUnit findGrabbablePlayer( int side )
	{
		GameUnit player = world.player;
		if( canGrab( side, this, player, 16 ) )
		{
			return player;
		}
		return null;
	}
	
	/**
	 * Side 1 needs the other unit to the right (or level), side 0 needs it strictly to the left.
	 * It must also be within half a tile in y, inside the grabber's body reach and accept action.
	 */
	private static boolean canGrab( int side, GameUnit grabber, GameUnit other, int action )
	{
		int dx = grabber.worldX - other.worldX;
		if( dx > 0 )
		{
			if( side == 1 )
			{
				return false;
			}
		}
		else if( side == 0 )
		{
			return false;
		}
		if( Math.abs( ( grabber.worldY >> 10 ) - ( other.worldY >> 10 ) ) < world.tileHeight >> 1
				&& bodyReach( grabber, other, 1 ) && other.tryAction( action ) != 0 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Puts second on first and slides it forward one pixel at a time until blocked, up to 45 px
	 * (16 for the heavy, 38 for the second player). The steps second could not take push first
	 * backward, e.g. second stopping after 30 of 45 lets first move back up to 15 px.
	 */
	public final void separate( GameUnit first, GameUnit second )
	{
		second.face( first );
		int startX = first.worldX;
		int startY = first.worldY;
		second.worldX = startX;
		second.worldY = startY;
		int steps = 45;
		if( first.typeId == 137 )
		{
			steps = 16;
		}
		else if( first.isSecondPlayer() )
		{
			steps = 38;
		}
		int step = 1024;
		int moved = 0;
		int x = startX;
		if( first.facing == 0 )
		{
			step = -1024;
		}
		for( int i = 0; i < steps; i++ )
		{
			x += step;
			if( isBlocked( second, x, startY ) || blockedHorizontally( x - step >> 10, x >> 10, startY >> 10 ) )
			{
				break;
			}
			second.worldX = x;
			moved++;
		}
		int backX = startX;
		for( int i = moved; i < steps; i++ )
		{
			backX -= step;
			if( isBlocked( first, backX, startY ) || blockedHorizontally( backX + step >> 10, backX >> 10, startY >> 10 ) )
			{
				break;
			}
			first.worldX = backX;
		}
	}
	
	/**
	 * Restarts the walk anim only when another anim is playing or it has finished; the anim plays
	 * once.
	 */
	public final void playWalk()
	{
		int anim = -1;
		switch( typeId )
		{
			case 0:
				anim = 2;
			break;
			case 2:
				anim = 1;
			break;
			case 114:
			case 116:
				anim = 1;
			break;
			case 137:
				anim = 1;
			break;
			case 165:
			case 166:
			case 167:
				anim = 1;
			break;
			case 176:
			case 177:
				anim = 1;
			break;
			case 195:
				anim = 2;
			break;
			case 199:
				anim = 1;
			break;
			default:
			break;
		}
		lastAnim = anim;
		if( !isAtAnim( anim ) || isAnimDone() )
		{
			playAnim( anim, false );
		}
	}
	
	/**
	 * Runs anim 27 for every type except the second player, who uses 32.
	 */
	public final void playRun()
	{
		int anim = 27;
		switch( typeId )
		{
			case 0:
				anim = 27;
			break;
			case 2:
				anim = 32;
			break;
			default:
			break;
		}
		lastAnim = anim;
		if( !isAtAnim( anim ) || isAnimDone() )
		{
			playAnim( anim, false );
		}
	}
	
	/**
	 * Types without an idle anim keep whatever is playing.
	 */
	public final void playIdle()
	{
		int anim = -1;
		switch( typeId )
		{
			case 0:
				anim = 0;
			break;
			case 2:
				anim = 0;
			break;
			case 114:
			case 116:
				anim = 0;
			break;
			case 137:
				anim = 0;
			break;
			case 165:
			case 166:
			case 167:
				anim = 0;
			break;
			case 176:
			case 177:
				anim = 0;
			break;
			case 195:
				anim = 0;
			break;
			case 199:
				anim = 0;
			break;
			default:
			break;
		}
		if( anim < 0 )
		{
			return;
		}
		playAnim( anim, true );
	}
	
	public final void playJump()
	{
		int anim = -1;
		switch( typeId )
		{
			case 0:
				anim = 28;
			break;
			case 2:
				anim = 29;
			break;
			default:
			break;
		}
		playAnim( anim, false );
	}
	
	/**
	 * Basic attack anim per type, -1 when the type has none; the lookups below follow the same
	 * pattern.
	 */
	public final int attackAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 14;
			break;
			case 2:
				code = 16;
			break;
			case 114:
			case 116:
				code = 4;
			break;
			case 137:
				code = 4;
			break;
			case 165:
			case 166:
			case 167:
				code = 4;
			break;
			case 176:
			case 177:
				code = 6;
			break;
			case 191:
				code = 13;
			break;
			case 199:
				code = 16;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int knockdownAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
			case 2:
				code = 4;
			break;
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
			case 168:
			case 176:
			case 177:
			case 184:
			case 191:
			case 195:
				code = 10;
			break;
			case 137:
			case 199:
				code = 10;
			break;
			default:
			break;
		}
		return code;
	}
	
	// KnockdownState's knock-down steps per unit group (first player, second player, soldiers, heavy,
	// thugs, others): flying back, bounce or lying, lying dead, getting up.
	private static final int[][]	knockdownSteps =
	{
		{ 30, 22, 22, 23 }, { 31, 6, 6, 7 }, { 11, 15, 16, 17 }, { 11, 12, 13, 16 }, { 13, 17, 18, 19 }, { 11, 12, 13, 14 },
	};
	
	/**
	 * Picks the row for this type, e.g. a soldier (116) asking for step 2 gets row 2, column 2:
	 * anim 16. Types not listed use the last row.
	 */
	private int knockdownStep( int step )
	{
		int row = 5;
		switch( typeId )
		{
			case 0:
				row = 0;
			break;
			case 2:
				row = 1;
			break;
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
				row = 2;
			break;
			case 137:
				row = 3;
			break;
			case 176:
			case 177:
				row = 4;
			break;
			default:
			break;
		}
		return knockdownSteps[ row ][ step ];
	}
	
	public final int getAirAnimation()
	{
		return knockdownStep( 0 );
	}
	
	public final int getLaunchAnimation()
	{
		return knockdownStep( 1 );
	}
	
	public final int getDeathAnimation()
	{
		return knockdownStep( 2 );
	}
	
	public final int getRecoverAnimation()
	{
		return knockdownStep( 3 );
	}
	
	/**
	 * Only the heavy and type 199 summon, and only while fewer than three enemies are on the
	 * field. The minion appears at the left or right spawn point on this unit's row and starts at
	 * once.
	 */
	public final void spawnMinion()
	{
		if( !canSpawn() )
		{
			return;
		}
		int[][] table = null;
		switch( typeId )
		{
			case 137:
				table = minionTable;
			break;
			case 199:
				table = captainMinionTable;
			break;
			default:
			break;
		}
		if( table == null )
		{
			return;
		}
		// Draws a random table row. RandomUtil.randomPercent() % table.length slightly favours
		// earlier rows.
		int index = RandomUtil.randomPercent() % table.length;
		int type = table[ index ][ 0 ];
		int minionVariant = table[ index ][ 1 ];
		GameUnit minion;
		if( ( minion = world.obtainUnit() ) == null )
		{
			return;
		}
		int spawnX = randomSpawnX();
		int spawnY = worldY >> 10;
		minion.setVariant( minionVariant );
		// dropsItem is set before init, which does not reset it.
		minion.dropsItem = false;
		minion.init( world.spriteFor( type ), type, null, spawnX, spawnY, 0 );
		minion.startSpawn();
		world.addUnit( minion );
		World.registerUnit( minion );
	}
	
	/**
	 * Counts come from world.enemyCount, so the cap covers every enemy, not only minions.
	 */
	public static boolean canSpawn()
	{
		if( world.enemyCount() >= 3 )
		{
			return false;
		}
		return true;
	}
	
	public static int randomSpawnX()
	{
		if( ( RandomUtil.randomPercent() & 1 ) == 0 )
		{
			return world.leftSpawnX();
		}
		return world.rightSpawnX();
	}
	
	public final int punchAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 15;
			break;
			case 2:
				code = 17;
			break;
			case 114:
			case 116:
				code = 5;
			break;
			case 137:
				code = 5;
			break;
			case 165:
			case 166:
			case 167:
				code = 5;
			break;
			case 176:
			case 177:
				code = 7;
			break;
			case 195:
				code = 3;
			break;
			case 199:
				code = 17;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int kickAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 16;
			break;
			case 2:
				code = 18;
			break;
			case 114:
			case 116:
				code = 6;
			break;
			case 137:
				code = 6;
			break;
			case 165:
			case 166:
			case 167:
				code = 6;
			break;
			case 176:
			case 177:
				code = 8;
			break;
			case 195:
				code = 4;
			break;
			case 199:
				code = 18;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int comboAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 17;
			break;
			case 2:
				code = 19;
			break;
			case 114:
			case 116:
				code = 7;
			break;
			case 137:
				code = 7;
			break;
			case 165:
			case 166:
			case 167:
				code = 7;
			break;
			case 176:
			case 177:
				code = 9;
			break;
			case 195:
				code = 5;
			break;
			case 199:
				code = 19;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int finisherAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 18;
			break;
			case 2:
				code = 20;
			break;
			case 114:
			case 116:
				code = 8;
			break;
			case 137:
				code = 8;
			break;
			case 165:
			case 166:
			case 167:
				code = 8;
			break;
			case 176:
			case 177:
				code = 10;
			break;
			case 195:
				code = 6;
			break;
			case 199:
				code = 20;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int jumpAttackAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 114:
			case 116:
				code = 12;
			break;
			case 137:
				code = 7;
			break;
			case 165:
			case 166:
			case 167:
				code = 12;
			break;
			case 176:
			case 177:
				code = 14;
			break;
			case 195:
				code = 5;
			break;
			case 199:
				code = 19;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int dashAttackAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 21;
			break;
			case 2:
				code = 15;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int uppercutAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 19;
			break;
			case 2:
				code = 21;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int jumpAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 29;
			break;
			case 2:
				code = 30;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int fallAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 30;
			break;
			case 2:
				code = 31;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int specialAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 35;
			break;
			case 2:
				code = 23;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int blockAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 3;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int tauntAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 4;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int throwAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 24;
			break;
			case 2:
				code = 27;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int throwBackAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 25;
			break;
			case 2:
				code = 28;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int landAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 28;
			break;
			case 2:
				code = 29;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int slideAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 32;
			break;
			case 2:
				code = 3;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int dashAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 5;
			break;
			case 2:
				code = 4;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int pickUpAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 9;
			break;
			case 2:
				code = 12;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int carryAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 8;
			break;
			case 2:
				code = 14;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int carryWalkAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 7;
			break;
			case 2:
				code = 13;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int carryThrowAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 6;
			break;
			case 2:
				code = 12;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int headbuttAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 20;
			break;
			case 2:
				code = 22;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int walkAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 1;
			break;
			case 2:
				code = 2;
			break;
			default:
			break;
		}
		return code;
	}
	
	public final int victoryAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 0:
				code = 31;
			break;
			case 2:
				code = 5;
			break;
			default:
			break;
		}
		return code;
	}
	
	/**
	 * Soldiers pick anim 2 when elite and 3 otherwise; the heavy has one only in stance 0.
	 */
	public final int rageAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 114:
			case 116:
				code = ( elite ? 2 : 3 );
			break;
			case 137:
			{
				int stanceCode = -1;
				switch( stance )
				{
					case 0:
						stanceCode = 3;
					break;
					default:
					break;
				}
				code = stanceCode;
			}
			break;
			case 165:
			case 167:
				code = 18;
			break;
			default:
			break;
		}
		return code;
	}
	
	/**
	 * Picks variant 1 or 2 at random.
	 */
	public final void pickComboVariant()
	{
		comboVariant = ( RandomUtil.coinFlip() ? 1 : 2 );
	}
	
	public final int chargeAnim()
	{
		int code = -1;
		switch( typeId )
		{
			case 165:
				code = 19;
			break;
			case 166:
				code = 23;
			break;
			case 167:
				code = 21;
			break;
			default:
			break;
		}
		return code;
	}
	
	/**
	 * Places the held item distance px ahead on this unit's row and hands it to World.throwHeld,
	 * which sets its flight; players return to palette 1.
	 */
	public final void throwHeld( int distance, int height )
	{
		int offset = distance << 10;
		if( facing == 0 )
		{
			offset = -offset;
		}
		heldItem.worldX = worldX + offset;
		heldItem.worldY = worldY;
		heldItem.facing = facing;
		World.throwHeld( heldItem, facing, height );
		heldItem = null;
		if( isFirstPlayer() )
		{
			setPalette( 1 );
			return;
		}
		if( isSecondPlayer() )
		{
			setPalette( 1 );
		}
	}
	
	/**
	 * Plain damage without the guards in takeHit.
	 */
	public final void damage( GameUnit source, int amount )
	{
		hp -= amount;
		if( hp <= 0 )
		{
			die( source );
		}
	}
	
	/**
	 * Only enemies and types 0, 1 and 2 take damage; a blocking heavy (state 8) is immune, and the
	 * players and main boss are immune while blocked or while World.damageLocked. The ball boss
	 * always loses 200.
	 */
	public final void takeHit( GameUnit source, int amount )
	{
		if( !isEnemy( this ) && typeId != 0 && typeId != 1 && typeId != 2 )
		{
			return;
		}
		if( isSummonerType() && getStateId() == 8 )
		{
			return;
		}
		if( isFirstPlayer() || isSecondPlayer() || isMainBoss() )
		{
			if( isOnBlockList() )
			{
				return;
			}
			if( World.damageLocked )
			{
				return;
			}
		}
		int before = hp;
		if( isBallBoss() )
		{
			amount = 200;
		}
		hp -= amount;
		if( hp <= 0 )
		{
			die( source );
		}
		if( isMainBoss() )
		{
			// The main boss sheds debris as hp crosses two thirds and one third: with maxHp 1000
			// these are 666 and 333, so a hit from 700 to 600 switches palette 0 to 1. One hit
			// that crosses both triggers only the first.
			int high = ( maxHp << 1 ) / 3;
			int low = maxHp / 3;
			if( before > high && hp <= high )
			{
				if( palette == 0 )
				{
					setPalette( 1 );
					world.spawnDebris( this, bossDebrisFirstX, bossDebrisFirstY );
				}
				return;
			}
			if( before > low && hp <= low )
			{
				if( palette == 1 )
				{
					setPalette( 2 );
					world.spawnDebris( this, bossDebrisSecondX, bossDebrisSecondY );
				}
			}
		}
	}
	
	/**
	 * Drones explode; bosses (main, mech, flying) start their death sequence; every other unit is
	 * knocked down into state 10 with hp kept at 2, knocked harder when the killer is in state 22.
	 */
	public final void die( GameUnit killer )
	{
		if( isDrone() )
		{
			explode();
			World.untrack( this );
			return;
		}
		if( dead )
		{
			return;
		}
		if( !isMainBoss() && !isMechBoss() && !isFlyingBoss() )
		{
			hp = 2;
			if( getStateId() != 10 && !isMainBoss() && !isFlyingBoss() && !isMechBoss() )
			{
				if( killer.getStateId() == 22 )
				{
					knockBack( this, 6 );
				}
				else
				{
					knockBack( this, 1 );
				}
				changeState( 10 );
			}
			// An elite that drops items picks the item from its palette and falls back to a plain
			// palette, e.g. palette 2 drops item 1 and becomes 1. The fragment starts a frame
			// height above the feet, moving up at 8 px per tick.
			if( elite )
			{
				if( dropsItem && isEnemy( this ) )
				{
					int item = -2;
					if( palette == 3 )
					{
						item = 2;
						setPalette( 0 );
					}
					else if( palette == 2 )
					{
						item = 1;
						setPalette( 1 );
					}
					else if( palette == 5 )
					{
						item = 4;
						setPalette( 1 );
					}
					else if( palette == 4 )
					{
						item = 3;
						setPalette( 0 );
					}
					else if( palette == 6 )
					{
						item = 8;
						setPalette( 0 );
					}
					else if( palette == 11 )
					{
						item = 9;
						setPalette( 8 );
					}
					else if( palette == 12 )
					{
						item = 10;
						setPalette( 7 );
					}
					else if( palette == 9 )
					{
						item = 1;
						setPalette( 7 );
					}
					else if( palette == 3 )
					{
						item = 2;
						setPalette( 7 );
					}
					if( item >= 0 )
					{
						frame.computeFrameRect();
						int height = frame.frameRect[ 3 ];
						world.spawnFragment( worldX, worldY, -( height << 10 ), 0, 0, -8192, item );
					}
				}
			}
			// The heavy, type 199 and the chooser boss count as bosses: the world is told and they
			// enter state 15.
			if( isSummonerType() || isShieldType() || isChooserBoss() )
			{
				world.onBossDefeated();
				changeState( 15 );
			}
			dead = true;
			corpseFlag = true;
			return;
		}
		startBossDeath();
	}
	
	public final void remove()
	{
		// remove is idempotent: only the first call clears state and notifies the world.
		if( !alive )
		{
			return;
		}
		hp = 0;
		alive = false;
		dead = true;
		AiRegistry.remove( this );
		World.untrack( this );
		world.onUnitKilled( this );
		// The chooser boss stays in the world list after removal.
		if( !isChooserBoss() )
		{
			world.removeUnit( this );
		}
	}
	
	public final boolean isRemoved()
	{
		if( !alive )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Pushes at force times 5 px per tick before World.scaleVelocity, in the unit's facing.
	 */
	public static void push( GameUnit entity, int force )
	{
		if( entity.dead )
		{
			return;
		}
		if( entity.facing == 0 )
		{
			entity.velX = -World.scaleVelocity( force * 5120 );
			return;
		}
		entity.velX = World.scaleVelocity( force * 5120 );
	}
	
	public final void hitByPlayer()
	{
		lastAttacker = world.player;
		if( tryAction( 23 ) != 0 )
		{
			knockBack( this, 6 );
			takeHit( world.player, 200 );
		}
	}
	
	public final int getMoveTarget()
	{
		return moveTarget;
	}
	
	/**
	 * Offsets are scaled with World.scaleLength before the effect is placed.
	 */
	public final void spawnEffectOffset( int dx, int dy )
	{
		int x = worldX >> 10;
		int y = worldY >> 10;
		world.spawnEffectAt( this, 0, x + World.scaleLength( dx ), y + World.scaleLength( dy ) );
	}
	
	public final void shootAt( int kind, int power, int aim, boolean flag )
	{
		// Fires from the feet: x is offset by the cached origin for aim 8 (low), 9 (mid) or 10
		// (high) and the origin's y plus any water sink becomes the height; other aims use no
		// offset. Speed is 15 px per tick before scaling, and both offset and speed are mirrored
		// for facing 0.
		int speed = World.scaleVelocity( 15360 );
		int shotX = worldX >> 10;
		int shotY = worldY >> 10;
		int offsetX = 0;
		int offsetY = 0;
		if( isFirstPlayer() )
		{
			switch( aim )
			{
				case 8:
					offsetX = firstShotLowX;
					offsetY = firstShotLowY;
				break;
				case 9:
					offsetX = firstShotMidX;
					offsetY = firstShotMidY;
				break;
				case 10:
					offsetX = firstShotHighX;
					offsetY = firstShotHighY;
				break;
				default:
				break;
			}
		}
		else if( isSecondPlayer() )
		{
			switch( aim )
			{
				case 8:
					offsetX = secondShotLowX;
					offsetY = secondShotLowY;
				break;
				case 9:
					offsetX = secondShotMidX;
					offsetY = secondShotMidY;
				break;
				case 10:
					offsetX = secondShotHighX;
					offsetY = secondShotHighY;
				break;
				default:
				break;
			}
		}
		else
		{
			switch( aim )
			{
				case 8:
					offsetX = enemyShotLowX;
					offsetY = enemyShotLowY;
				break;
				case 9:
					offsetX = enemyShotMidX;
					offsetY = enemyShotMidY;
				break;
				case 10:
					offsetX = enemyShotHighX;
					offsetY = enemyShotHighY;
				break;
				default:
				break;
			}
		}
		int height = offsetY + shadowOffset;
		if( facing == 0 )
		{
			offsetX = -offsetX;
			speed = -speed;
		}
		world.fireProjectile( this, facing, shotX + offsetX, shotY, height, speed, kind, power, flag );
	}
	
	/**
	 * A 3 px window each side of the current depth; horizontal speed drops to 80%.
	 */
	public final void startBobbing()
	{
		bobUp = true;
		bobMin = depth - 3072;
		bobMax = depth + 3072;
		velX = velX * 80 / 100;
	}
	
	public final void throwCarried()
	{
		if( heldUnit == null )
		{
			return;
		}
		// The spark x is the midpoint of both units, e.g. 100 and 140 px give 120; it sits 80 px
		// above the feet and the hit mark 40 px lower.
		int sx = worldX + heldUnit.worldX >> 11;
		int sy = ( worldY >> 10 ) - 80;
		world.spawnHitSpark( sx, sy, 0, 1, 2 );
		world.spawnHitSpark( sx, sy + 40, 0, facing, hitEffectType() );
		spawnHitEffect( world.player, false, true );
		int animId = 15;
		if( heldUnit.isSecondPlayer() )
		{
			animId = 17;
		}
		heldUnit.playAnim( animId, false );
		heldUnit.gravityEnabled = true;
		int speed = World.scaleVelocity( 15360 );
		int lift = World.scaleLift( 2 );
		if( facing == 0 )
		{
			speed = -speed;
		}
		// The carried unit takes 250 and is flung at 15 px per tick (scaled) with two bounces.
		heldUnit.takeHit( this, 250 );
		heldUnit.velX = speed;
		heldUnit.velZ = lift;
		heldUnit.bounces = 2;
		Effects.shake();
		heldUnit = null;
	}
	
	/**
	 * Leaves velZ alone, so a unit in the air keeps falling.
	 */
	public final void stopMotion()
	{
		velX = 0;
		velY = 0;
	}
	
	/**
	 * The ball boss never turns; equal x faces 0.
	 */
	public final void face( GameUnit other )
	{
		if( isBallBoss() )
		{
			return;
		}
		if( other.worldX - worldX > 0 )
		{
			facing = 1;
			return;
		}
		facing = 0;
	}
	
	/**
	 * Turns to face against the other unit's motion; a unit at rest leaves facing unchanged.
	 */
	private void faceOncoming( GameUnit other )
	{
		if( other.velX > 0 )
		{
			facing = 0;
			return;
		}
		if( other.velX < 0 )
		{
			facing = 1;
		}
	}
	
	private void openCrate()
	{
		if( crateState == 2 )
		{
			return;
		}
		playAnim( 1, false );
		crateState = 2;
	}
	
	/**
	 * Hits everything within inBlastRange except itself: breakable props through onBlast, players
	 * and enemies with knockback 6 and 250 for the player or 200 for others.
	 */
	private void shockwave()
	{
		int count = world.units.size();
		for( int idx = 0; idx < count; idx++ )
		{
			GameUnit candidate = (GameUnit)world.units.elementAt( idx );
			if( candidate != this )
			{
				if( !isEnemy( candidate ) && !candidate.isFirstPlayer() && !candidate.isSecondPlayer() )
				{
					if( World.isBreakable( candidate ) && inBlastRange( this, candidate ) )
					{
						candidate.onBlast( this );
					}
				}
				else if( inBlastRange( this, candidate ) )
				{
					candidate.lastAttacker = this;
					if( candidate.tryAction( 23 ) != 0 )
					{
						candidate.lastAttacker = this;
						knockBack( candidate, 6 );
						if( candidate == world.player )
						{
							candidate.takeHit( this, 250 );
						}
						else
						{
							candidate.takeHit( this, 200 );
						}
					}
				}
			}
		}
	}
	
	public final void clearStillTicks()
	{
		stillTicks = 0;
	}
	
	public final void resetIdleCount()
	{
		idleCount = 0;
		playIdle();
	}
	
	public final boolean isIdleShort()
	{
		if( idleCount <= 4 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * g1 must face g2 (equal x counts as g2 being to the right) and its attack box must overlap
	 * g2's body.
	 */
	public static boolean canHitFacing( GameUnit g1, GameUnit g2 )
	{
		if( g1 != null && g2 != null )
		{
			int dx = g1.worldX - g2.worldX;
			if( dx > 0 )
			{
				if( g1.facing == 1 )
				{
					return false;
				}
			}
			else if( g1.facing == 0 )
			{
				return false;
			}
			// Both y values are scaled with scaleY before comparing. They must stay
			// within half a tile.
			if( Math.abs( ( World.scaleY( g1.worldY ) >> 10 ) - ( World.scaleY( g2.worldY ) >> 10 ) ) < world.tileHeight >> 1
					&& attackOverlaps( g1, g2 ) )
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Reduces to a check on heldItem, since isHeavyAttack needs one: 9 while carrying, 1
	 * otherwise.
	 */
	private int hitEffectType()
	{
		if( heldItem != null ? true : isHeavyAttack() )
		{
			return 9;
		}
		return 1;
	}
	
	/**
	 * A heavy attack is anim 10 or 41 while holding an item.
	 */
	private boolean isHeavyAttack()
	{
		if( heldItem == null )
		{
			return false;
		}
		if( frame.anim.animId != 10 && frame.anim.animId != 41 )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Both units must stand on the ground; equal x counts as ahead. They must be within half a
	 * tile in y, and other must touch viewer's body extended one width forward.
	 */
	public static final boolean isFacing( GameUnit viewer, GameUnit other )
	{
		if( viewer.depth == 0 && other.depth == 0 )
		{
			boolean ahead;
			if( viewer.facing == 0 )
			{
				ahead = !( other.worldX > viewer.worldX );
			}
			else
			{
				ahead = !( other.worldX < viewer.worldX );
			}
			if( !ahead )
			{
				return false;
			}
			if( Math.abs( ( viewer.worldY >> 10 ) - ( other.worldY >> 10 ) ) < world.tileHeight >> 1
					&& bodyReach( viewer, other, 2 ) )
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * The blast box reaches 3 tiles to each side and 1.5 tiles up and down, e.g. 96 by 48 px for
	 * 16 px tiles. The victim counts as a 1 px strip at its feet as wide as its body, or its whole
	 * body for the ball boss.
	 */
	private static boolean inBlastRange( GameUnit g1, GameUnit g2 )
	{
		int x1 = ( g1.worldX >> 10 );
		int y1 = ( g1.worldY >> 10 );
		int x2 = ( g2.worldX >> 10 );
		int y2 = ( g2.worldY >> 10 );
		int w = 3 * world.tileWidth;
		int h = 3 * world.tileHeight / 2;
		int wb = 1;
		if( g2.frame.bodyBoxCount > 0 )
		{
			wb = g2.frame.bodyBox[ 2 ];
		}
		if( g2.isBallBoss() )
		{
			return rectHitsBody( x1 - w, y1 - h, w << 1, h << 1, g2 );
		}
		return Effects.rectsOverlap( x1 - w, y1 - h, w << 1, h << 1, x2 - wb / 2, y2, wb, 1 );
	}
	
	/**
	 * Edges touching count as overlap; positions pass through World.scaleX and scaleY.
	 */
	private static boolean attackOverlaps( GameUnit g1, GameUnit g2 )
	{
		if( g1.frame.attackBoxCount > 0 && g2.frame.bodyBoxCount > 0 )
		{
			int x2 = World.scaleX( g2.worldX >> 10 );
			int y2 = World.scaleY( g2.worldY >> 10 );
			int tx2 = x2 + g2.frame.bodyBox[ 0 ];
			int ty2 = y2 + g2.frame.bodyBox[ 1 ];
			int w2 = g2.frame.bodyBox[ 2 ];
			int h2 = g2.frame.bodyBox[ 3 ];
			int x1 = World.scaleX( g1.worldX >> 10 );
			int y1 = World.scaleY( g1.worldY >> 10 );
			int tx1 = x1 + g1.frame.attackBox[ 0 ];
			int ty1 = y1 + g1.frame.attackBox[ 1 ];
			int w1 = g1.frame.attackBox[ 2 ];
			int h1 = g1.frame.attackBox[ 3 ];
			if( tx1 <= tx2 + w2 && tx1 + w1 >= tx2 && ty1 <= ty2 + h2 && ty1 + h1 >= ty2 )
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * reach 1 is a plain body overlap; each extra step widens g1's box by one body width toward
	 * its facing.
	 */
	private static boolean bodyReach( GameUnit g1, GameUnit g2, int reach )
	{
		if( g1.frame.bodyBoxCount > 0 && g2.frame.bodyBoxCount > 0 )
		{
			int x2 = World.scaleX( g2.worldX >> 10 );
			int y2 = World.scaleY( g2.worldY >> 10 );
			int tx2 = x2 + g2.frame.bodyBox[ 0 ];
			int ty2 = y2 + g2.frame.bodyBox[ 1 ];
			int w2 = g2.frame.bodyBox[ 2 ];
			int h2 = g2.frame.bodyBox[ 3 ];
			int x1 = World.scaleX( g1.worldX >> 10 );
			int y1 = World.scaleY( g1.worldY >> 10 );
			int tx1 = x1 + g1.frame.bodyBox[ 0 ];
			int ty1 = y1 + g1.frame.bodyBox[ 1 ];
			int w1 = g1.frame.bodyBox[ 2 ];
			int h1 = g1.frame.bodyBox[ 3 ];
			int left = tx1;
			int top = ty1;
			int right = tx1 + w1;
			int bottom = ty1 + h1;
			// extend the box in the facing direction
			if( g1.facing == 0 )
			{
				left -= ( reach - 1 ) * w1;
			}
			else
			{
				right += ( reach - 1 ) * w1;
			}
			if( left <= tx2 + w2 && right >= tx2 && top <= ty2 + h2 && bottom >= ty2 )
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	public final void setGravityEnabled( boolean enabled )
	{
		this.gravityEnabled = enabled;
	}
	
	/**
	 * Walks the vertical move one pixel at a time, probing three x points (left, half width and
	 * body offset) against solid units and tiles, and stops at the first edge or wall. Horizontal
	 * blocking then goes through blockedHorizontally, and a grounded falling unit is snapped to
	 * depth 0.
	 */
	private void resolveCollision( int fromX, int fromY, int toX, int toY )
	{
		int wrapShift = 0;
		// With wrapping on, player x values are folded into wrapOrigin..wrapOrigin + wrapWidth,
		// e.g. origin 0, width 100 and x -30 give 70; wrapShift remembers the change.
		if( Effects.getInstance().wrapEnabled && ( typeId == 0 || typeId == 2 ) )
		{
			int originalX = toX;
			int wrapped;
			if( ( wrapped = ( fromX - Effects.getInstance().wrapOrigin ) % Effects.getInstance().wrapWidth ) < 0 )
			{
				fromX = Effects.getInstance().wrapWidth + wrapped + Effects.getInstance().wrapOrigin;
			}
			else
			{
				fromX = wrapped + Effects.getInstance().wrapOrigin;
			}
			if( ( wrapped = ( toX - Effects.getInstance().wrapOrigin ) % Effects.getInstance().wrapWidth ) < 0 )
			{
				toX = Effects.getInstance().wrapWidth + wrapped + Effects.getInstance().wrapOrigin;
			}
			else
			{
				toX = wrapped + Effects.getInstance().wrapOrigin;
			}
			wrapShift = originalX - toX;
		}
		int x = fromX;
		int y = fromY;
		if( y < toY )
		{
			for( ; y <= toY; y++ )
			{
				int edge;
				if( ( edge = solidEdge( x, y, 3 ) ) == -1 )
				{
					edge = solidEdge( x + frame.bodyBox[ 2 ] / 2, y, 3 );
				}
				if( edge == -1 )
				{
					edge = solidEdge( x + frame.bodyBox[ 0 ], y, 3 );
				}
				if( edge != -1 )
				{
					worldY = edge << 10;
					stopMotion();
					break;
				}
				// Tile -1 is a wall: moving down the unit stops on the row above the wall tile,
				// moving up on the row below it.
				if( world.tileAt( x / world.tileWidth, y / world.tileHeight, this ) == -1 )
				{
					worldY = y / world.tileHeight * world.tileHeight - 1 << 10;
					stopMotion();
					break;
				}
			}
		}
		else if( y > toY )
		{
			for( ; y >= toY; y-- )
			{
				int edge;
				if( ( edge = solidEdge( x, y, 2 ) ) == -1 )
				{
					edge = solidEdge( x + frame.bodyBox[ 2 ] / 2, y, 2 );
				}
				if( edge == -1 )
				{
					edge = solidEdge( x + frame.bodyBox[ 0 ], y, 2 );
				}
				if( edge != -1 )
				{
					worldY = edge << 10;
					stopMotion();
					break;
				}
				if( world.tileAt( x / world.tileWidth, y / world.tileHeight, this ) == -1 )
				{
					worldY = y / world.tileHeight * world.tileHeight + world.tileHeight + 1 << 10;
					stopMotion();
					break;
				}
			}
		}
		// After a block, the wrap shift is added back so the unit keeps its place in the wrapped
		// world.
		if( blockedHorizontally( fromX, toX, worldY >> 10 ) && Effects.getInstance().wrapEnabled )
		{
			worldX += wrapShift << 10;
		}
		// Any unit with gravity on that is not rising and not above the ground lands: height,
		// vertical speed and acceleration all reset.
		if( gravityEnabled && velZ >= 0 && depth >= 0 )
		{
			depth = 0;
			velZ = 0;
			accelZ = 0;
		}
	}
	
	public final void clearStuckDirection()
	{
		stuckDirection = 0;
	}
	
	/**
	 * Applies acceleration and gravity, clamps each speed to 105 px per tick (107520), moves by
	 * World.stepDistance and, when collide is set, resolves collisions. Fast mode adds 8 to scale.
	 */
	public final void move( boolean collide, int scale )
	{
		boolean movingX = false;
		boolean movingY = false;
		if( Effects.isFastMode() )
		{
			scale += 8;
		}
		velX += accelX;
		velZ += accelZ;
		if( gravityEnabled && depth != 0 && gravity != 0 )
		{
			accelZ = gravity;
		}
		if( velX > 107520 )
		{
			velX = 107520;
		}
		else if( velX < -107520 )
		{
			velX = -107520;
		}
		if( velY > 107520 )
		{
			velY = 107520;
		}
		else if( velY < -107520 )
		{
			velY = -107520;
		}
		if( velZ > 107520 )
		{
			velZ = 107520;
		}
		else if( velZ < -107520 )
		{
			velZ = -107520;
		}
		prevX = worldX;
		prevY = worldY;
		prevDepth = depth;
		int fromX = prevX >> 10;
		int fromY = prevY >> 10;
		if( velX != 0 )
		{
			movingX = true;
		}
		if( velY != 0 )
		{
			movingY = true;
		}
		worldX += World.stepDistance( velX, scale );
		worldY += World.stepDistance( velY, scale );
		depth += World.stepDistance( velZ, scale );
		int toX = worldX >> 10;
		int toY = worldY >> 10;
		if( collide )
		{
			resolveCollision( fromX, fromY, toX, toY );
		}
		// A walking unit (state 1) stuck on one axis slides along the other: enemies sidestep in
		// their random stuckDirection unless moveStyle is 2, players step down or forward. The
		// extra step is resolved from the same start point.
		if( isOnGround() && animator != null && animator.currentId == 1 )
		{
			// walking units that got stuck on one axis slide along the other
			if( isEnemy( this ) )
			{
				if( moveStyle != 2 )
				{
					if( stuckDirection == 0 )
					{
						stuckDirection = ( RandomUtil.randomPercent() & 1 ) == 1 ? 1 : -1;
					}
					boolean nudged = false;
					if( prevX >> 10 == worldX >> 10 && movingX && !movingY )
					{
						velY = stuckDirection * 3072;
						nudged = true;
					}
					if( prevY >> 10 == worldY >> 10 && movingY && !movingX )
					{
						velX = stuckDirection * 5120;
						nudged = true;
					}
					if( nudged )
					{
						worldX += World.stepDistance( velX, scale );
						worldY += World.stepDistance( velY, scale );
						depth += World.stepDistance( velZ, scale );
						int newX = worldX >> 10;
						int newY = worldY >> 10;
						if( collide )
						{
							resolveCollision( fromX, fromY, newX, newY );
						}
					}
				}
			}
			else if( isFirstPlayer() || isSecondPlayer() )
			{
				boolean nudged = false;
				if( prevX >> 10 == worldX >> 10 && movingX && !movingY )
				{
					velY = 3072;
					nudged = true;
				}
				if( prevY >> 10 == worldY >> 10 && movingY && !movingX )
				{
					velX = 5120;
					if( facing == 0 )
					{
						velX = -5120;
					}
					nudged = true;
				}
				if( nudged )
				{
					worldX += World.stepDistance( velX, scale );
					worldY += World.stepDistance( velY, scale );
					depth += World.stepDistance( velZ, scale );
					int newX = worldX >> 10;
					int newY = worldY >> 10;
					if( collide )
					{
						resolveCollision( fromX, fromY, newX, newY );
					}
				}
			}
		}
		setPosition( worldX, worldY );
		if( ( movingX || movingY ) && ( worldX == prevX || worldY == prevY ) )
		{
			blockedMoves++;
		}
	}
	
	/**
	 * Without shape data the order follows the row: 100041 minus pixel y, e.g. 99841 at row 200. A
	 * shape byte of 81 or more adds 100000; 41 to 80 uses the row value; lower bytes are used as
	 * they are.
	 */
	public final int drawOrder()
	{
		if( shapeData == null )
		{
			return 100041 - ( worldY >> 10 );
		}
		int order;
		if( ( order = shapeData[ 0 ] ) >= 81 )
		{
			order += 100000;
		}
		else if( order >= 41 )
		{
			order = 100041 - ( worldY >> 10 );
		}
		return order;
	}
	
	/**
	 * Probes the leading edge one pixel at a time. Moving right it stops against a solid unit or 1
	 * px left of a wall tile, e.g. a probe at 37 with 16 px tiles gives wall 31 and x 31 minus
	 * half the body width. Moving left it mirrors this, and probes left of 0 test the tile just
	 * outside.
	 */
	private boolean blockedHorizontally( int fromX, int toX, int row )
	{
		if( fromX < toX )
		{
			for( ; fromX <= toX; fromX++ )
			{
				int x = fromX + frame.bodyBox[ 2 ] / 2;
				int edge;
				if( ( edge = solidEdge( x, row, 1 ) ) != -1 )
				{
					worldX = edge << 10;
					stopMotion();
					return true;
				}
				if( world.tileAt( x / world.tileWidth, row / world.tileHeight, this ) == -1 )
				{
					int wall = x / world.tileWidth * world.tileWidth - 1;
					worldX = wall - frame.bodyBox[ 2 ] / 2 << 10;
					stopMotion();
					return true;
				}
			}
		}
		else if( fromX > toX )
		{
			for( ; fromX >= toX; fromX-- )
			{
				int x;
				if( ( x = fromX - frame.bodyBox[ 2 ] / 2 ) < 0 )
				{
					x = -world.tileWidth;
				}
				int edge;
				if( ( edge = solidEdge( x, row, 0 ) ) != -1 )
				{
					worldX = edge << 10;
					stopMotion();
					return true;
				}
				if( world.tileAt( x / world.tileWidth, row / world.tileHeight, this ) == -1 )
				{
					int wall = x / world.tileWidth * world.tileWidth + world.tileWidth + 1;
					worldX = wall + frame.bodyBox[ 2 ] / 2 << 10;
					stopMotion();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the coordinate the moving unit should take against a solid unit containing (x, y):
	 * side 0 right of it, 1 left of it, 2 below, 3 above, 4 only reports a hit with 0. -1 means
	 * nothing solid, or this unit has no body box.
	 */
	private int solidEdge( int x, int y, int side )
	{
		if( frame.bodyBoxCount <= 0 )
		{
			return -1;
		}
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( unit != this && World.isSolidType( unit.typeId ) && unit.frame.bodyBoxCount > 0 )
			{
				int left = unit.frame.screenX + unit.frame.bodyBox[ 0 ];
				int top = unit.frame.screenY + unit.frame.bodyBox[ 1 ];
				int right = left + unit.frame.bodyBox[ 2 ];
				int bottom = top + unit.frame.bodyBox[ 3 ];
				if( x >= left && x <= right && y >= top && y <= bottom )
				{
					switch( side )
					{
						case 0:
							return right + 1 - frame.bodyBox[ 0 ];
						case 1:
							return left - 1 - frame.bodyBox[ 2 ] / 2;
						case 2:
							return bottom + 1;
						case 3:
							return top - 1;
						case 4:
							return 0;
						default:
						break;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Blocked by a solid unit at any of three probes, or by wall tiles at both tile probes.
	 */
	private boolean isBlocked( GameUnit unit, int px, int py )
	{
		int x = px >> 10;
		int y = py >> 10;
		int edge;
		if( ( edge = solidEdge( x, y, 4 ) ) == -1 )
		{
			edge = solidEdge( x + unit.frame.bodyBox[ 2 ] / 2, y, 4 );
		}
		if( edge == -1 )
		{
			edge = solidEdge( x + unit.frame.bodyBox[ 0 ], y, 4 );
		}
		if( edge != -1 )
		{
			return true;
		}
		if( world.tileAt( ( x + unit.frame.bodyBox[ 0 ] ) / world.tileWidth, y / world.tileHeight, this ) == -1
				&& world.tileAt( ( x + unit.frame.bodyBox[ 2 ] / 2 ) / world.tileWidth, y / world.tileHeight, this ) == -1 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Props 120 and 123 break and score 50; other types are untouched.
	 */
	public final void smash()
	{
		switch( typeId )
		{
			case 120:
				world.addScore( 50 );
				topple( this );
				return;
			case 123:
				world.addScore( 50 );
				shatter( this );
			break;
			default:
			break;
		}
	}
	
	/**
	 * Every struck unit gets a spark; props react by type and score 50 to 500.
	 */
	public final void onStruck( GameUnit attacker )
	{
		sparkAt( attacker );
		switch( typeId )
		{
			case 108:
				world.addScore( 100 );
				crackFirst();
				return;
			case 120:
				world.addScore( 50 );
				topple( this );
				return;
			case 123:
				world.addScore( 50 );
				shatter( this );
				return;
			case 124:
				world.addScore( 100 );
				crack( attacker );
				return;
			case 157:
				world.addScore( 500 );
				openCrate();
			break;
			default:
			break;
		}
	}
	
	/**
	 * Only reacts once the current animation has finished, so a prop changes once per animation.
	 * Props 120 and 123 step through anims 0, 3 and 6 before breaking, except that the boomerang
	 * (979) and blast (902) break them at once.
	 */
	public final void onBlast( GameUnit source )
	{
		if( frame.anim.isFinished() )
		{
			sparkAt( source );
			switch( typeId )
			{
				case 108:
					world.addScore( 100 );
					crackFirst();
					return;
				case 120:
				{
					world.addScore( 50 );
					if( source.typeId != 979 && source.typeId != 902 )
					{
						int anim;
						if( ( anim = frame.anim.animId ) == 0 )
						{
							playAnimRaw( 3, false );
							return;
						}
						if( anim == 3 )
						{
							playAnimRaw( 6, false );
							return;
						}
						if( anim == 6 )
						{
							topple( source );
						}
						return;
					}
					topple( source );
					source.worldX++;
					source.velX++;
					return;
				}
				case 123:
				{
					world.addScore( 50 );
					if( source.typeId != 979 && source.typeId != 902 )
					{
						int anim;
						if( ( anim = frame.anim.animId ) == 0 )
						{
							playAnimRaw( 3, false );
							return;
						}
						if( anim == 3 )
						{
							playAnimRaw( 6, false );
							return;
						}
						if( anim == 6 )
						{
							shatter( source );
						}
						return;
					}
					shatter( source );
					source.worldX++;
					source.velX++;
					return;
				}
				case 124:
					world.addScore( 100 );
					crack( source );
					return;
				case 157:
					world.addScore( 500 );
					openCrate();
				break;
				default:
				break;
			}
		}
	}
	
	public final void onHazard( GameUnit source )
	{
		switch( typeId )
		{
			case 114:
			case 116:
			case 137:
			case 165:
			case 166:
			case 167:
			case 176:
			case 177:
			case 195:
			case 199:
				if( tryAction( 23 ) != 0 )
				{
					faceOncoming( source );
					this.lastAttacker = source;
					knockBack( this, 7 );
					World.onUnitHit( this );
					takeHit( source, 50 );
					if( World.isHeavyHitter( source ) )
					{
						source.spawnHitEffect( this, false, true );
						return;
					}
					source.spawnHitEffect( this, true, false );
					return;
				}
			break;
			case 191:
				if( tryAction( 23 ) != 0 )
				{
					this.lastAttacker = source;
					takeHit( source, 50 );
				}
			break;
			default:
			break;
		}
	}
	
	/**
	 * Skipped while already in anim 9 or 10; the prop flies off the way the source faces, plays
	 * anim 9 and spawns fragment kind shapeData[1].
	 */
	public final void shatter( GameUnit source )
	{
		if( frame.anim.animId != 9 && frame.anim.animId != 10 )
		{
			if( source.facing == 1 )
			{
				velX = World.scaleVelocity( 3072 );
			}
			else
			{
				velX = -World.scaleVelocity( 3072 );
			}
			velZ = World.scaleVelocity( -7168 );
			playAnimRaw( 9, false );
			world.spawnFragment( worldX, worldY, depth, velX, velY, velZ, shapeData[ 1 ] );
		}
	}
	
	/**
	 * Puts a spark at a random point in the overlap between this unit's react box and the top half
	 * of the attacker's attack box (its alt box when it has no main one). A player's heavy attack
	 * gets spark 8 in the player's facing, anything else spark 0.
	 */
	private void sparkAt( GameUnit other )
	{
		int x = worldX >> 10;
		int y = worldY >> 10;
		int rx = x + frame.reactBox[ 0 ];
		int ry = y + frame.reactBox[ 1 ];
		int rw = frame.reactBox[ 2 ];
		int rh = frame.reactBox[ 3 ];
		int ox = other.worldX >> 10;
		int oy = other.worldY >> 10;
		int bx;
		int by;
		int bw;
		int bh;
		if( other.frame.attackBoxCount > 0 )
		{
			bx = ox + other.frame.attackBox[ 0 ];
			by = oy + other.frame.attackBox[ 1 ];
			bw = other.frame.attackBox[ 2 ];
			bh = other.frame.attackBox[ 3 ] >> 1;
		}
		else
		{
			bx = ox + other.frame.altAttackBox[ 0 ];
			by = oy + other.frame.altAttackBox[ 1 ];
			bw = other.frame.altAttackBox[ 2 ];
			bh = other.frame.altAttackBox[ 3 ] >> 1;
		}
		int left = Math.max( bx, rx );
		int right = Math.min( bx + bw, rx + rw );
		int top = Math.max( by, ry );
		int bottom = Math.min( by + bh, ry + rh );
		int minX = Math.min( left, right );
		int maxX = Math.max( left, right );
		int minY = Math.min( top, bottom );
		int maxY = Math.max( top, bottom );
		if( !other.isFirstPlayer() && !other.isSecondPlayer() || !other.isHeavyAttack() )
		{
			world.spawnHitSpark( MathUtil.random( minX, maxX ), MathUtil.random( minY, maxY ), 0, 1, 0 );
			return;
		}
		world.spawnHitSpark( MathUtil.random( minX, maxX ), MathUtil.random( minY, maxY ), 0, other.facing, 8 );
	}
	
	/**
	 * Like shatter, but with a fixed upward speed of 8 px per tick.
	 */
	public final void topple( GameUnit source )
	{
		if( frame.anim.animId != 9 && frame.anim.animId != 10 )
		{
			if( source.facing == 1 )
			{
				velX = World.scaleVelocity( 3072 );
			}
			else
			{
				velX = -World.scaleVelocity( 3072 );
			}
			velZ = -8192;
			playAnimRaw( 9, false );
			world.spawnFragment( worldX, worldY, depth, velX, velY, velZ, shapeData[ 1 ] );
		}
	}
	
	/**
	 * The first hit moves anim 0 to 1; the second plays anim 2 and launches fragment kind 5 from
	 * the top of the frame, the way the source faces.
	 */
	private void crack( GameUnit source )
	{
		if( frame.anim.animId == 0 )
		{
			playAnimRaw( 1, false );
			return;
		}
		if( this.frame.anim.animId == 1 )
		{
			this.frame.computeFrameRect();
			int rise = -this.frame.frameRect[ 3 ];
			playAnimRaw( 2, false );
			int speed;
			if( source.facing == 1 )
			{
				speed = World.scaleVelocity( 6144 );
			}
			else
			{
				speed = -World.scaleVelocity( 6144 );
			}
			world.spawnFragment( worldX, worldY, depth + ( rise << 10 ), speed, 0, 0, 5 );
		}
	}
	
	private void crackFirst()
	{
		switch( frame.anim.animId )
		{
			case 0:
				playAnimRaw( 1, false );
			break;
			default:
			break;
		}
	}
	
	/**
	 * Starts the burst sequence with the first burst and tells the world the unit was killed.
	 */
	public final void startExploding()
	{
		exploding = true;
		deathPhase = 1;
		explosionCount = 0;
		burst();
		world.onUnitKilled( this );
	}
	
	/**
	 * Bursts on frames where frameCount % 3 is 1 until 14 have played, then sinks 5 px per tick
	 * for 30 ticks, still bursting every third frame. After that it is removed and the world is
	 * told a boss, or the final boss, was defeated.
	 */
	private void updateExploding()
	{
		switch( deathPhase )
		{
			case 1:
				if( world.frameCount % 3 == 1 )
				{
					if( explosionCount < 14 )
					{
						burst();
						return;
					}
					deathTicks = 0;
					deathPhase = 3;
					return;
				}
			break;
			case 3:
				if( ++deathTicks < 30 )
				{
					worldY += 5120;
					if( world.frameCount % 3 == 1 )
					{
						burst();
						return;
					}
					break;
				}
				if( isMainBoss() )
				{
					remove();
					world.onFinalBossDefeated();
					return;
				}
				remove();
				world.onBossDefeated();
			break;
			default:
			break;
		}
	}
	
	/**
	 * Plays the unit's burst anim, which also blocks playAnim through exploding, and puts a blast
	 * at a random point inside its frame rect.
	 */
	private void burst()
	{
		int anim = 13;
		if( isFlyingBoss() )
		{
			anim = 10;
		}
		else if( isMechBoss() )
		{
			anim = 6;
		}
		else if( isMainBoss() )
		{
			anim = 7;
		}
		playAnimRaw( anim, false );
		explosionCount++;
		this.frame.computeFrameRect();
		int x = worldX >> 10;
		int y = worldY >> 10;
		int left = frame.frameRect[ 0 ] + x;
		int top = this.frame.frameRect[ 1 ] + y;
		int w = this.frame.frameRect[ 2 ];
		int h = this.frame.frameRect[ 3 ];
		int blastX = MathUtil.random( left, left + w );
		int blastY = MathUtil.random( top, top + h );
		world.spawnBlast( blastX, blastY, 0, 972, velX );
		World.playSound( 10 );
	}
	
	/**
	 * Sets hp to 2 and puts every boss-type unit on the field into state 3 without vertical speed.
	 */
	public final void startBossDeath()
	{
		velY = 0;
		startExploding();
		hp = 2;
		int count = world.units.size();
		for( int i = 0; i < count; i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( unit.isMechBoss() || unit.isFlyingBoss() || unit.isDrone() || unit.isMainBoss() )
			{
				unit.changeState( 3 );
				unit.velY = 0;
			}
		}
		Effects.shake();
	}
	
	public final int getDurability()
	{
		return durability;
	}
	
	public final void clearBounces()
	{
		bounceLeft = 0;
	}
	
	public final boolean isFragile()
	{
		switch( typeId )
		{
			case 173:
			case 174:
			case 175:
				return true;
			default:
				return false;
		}
	}
	
	public final boolean isOnGround()
	{
		if( depth == 0 )
		{
			return true;
		}
		return false;
	}
	
	public final void clearVelocityX()
	{
		accelX = 0;
		velX = 0;
	}
	
	public final void clearVelocityY()
	{
		velY = 0;
	}
	
	/**
	 * Per step speed in fixed point: 3.5 px for most units, 5 for the players, 5.5 for the heavy,
	 * chooser and type 199.
	 */
	public final int getRunSpeed()
	{
		int speed = 3584;
		switch( typeId )
		{
			case 0:
			case 2:
				speed = 5120;
			break;
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
			case 176:
			case 177:
				speed = 3584;
			break;
			case 137:
			case 195:
			case 199:
				speed = 5632;
			break;
			default:
			break;
		}
		return speed;
	}
	
	/**
	 * Speed along the lane: 3 px for players, about 2.1 for soldiers, about 3.3 for the heavier
	 * types, 0 for others.
	 */
	public final int getLaneSpeed()
	{
		int speed = 0;
		switch( typeId )
		{
			case 0:
			case 2:
				speed = 3072;
			break;
			case 114:
			case 116:
			case 165:
			case 166:
			case 167:
			case 176:
			case 177:
				speed = 2150;
			break;
			case 137:
			case 195:
			case 199:
				speed = 3379;
			break;
			default:
			break;
		}
		return speed;
	}
	
	/**
	 * 0 for units without a state machine.
	 */
	public final int getStateId()
	{
		if( animator != null )
		{
			return animator.currentId;
		}
		return 0;
	}
	
	/** A claw (952) that still hangs, waiting for its key. */
	public final boolean isHangingClaw()
	{
		return typeId == 952 && grabState == 1;
	}
	
	public final boolean isMechBoss()
	{
		if( typeId == 184 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isFlyingBoss()
	{
		if( typeId == 168 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isDrone()
	{
		if( typeId == 197 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isFirstPlayer()
	{
		if( typeId == 0 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isSecondPlayer()
	{
		if( typeId == 2 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isMainBoss()
	{
		if( typeId == 1 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isSummonerType()
	{
		if( typeId == 137 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isBallBoss()
	{
		if( typeId == 191 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isChooserBoss()
	{
		if( typeId == 195 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isShieldType()
	{
		if( typeId == 199 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isTrooper()
	{
		if( typeId != 165 && typeId != 167 && typeId != 166 )
		{
			return false;
		}
		return true;
	}
	
	public final boolean isThug()
	{
		if( typeId != 176 && typeId != 177 )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Ends the mash prompt on the player, resets the world's prompt and puts every unfinished
	 * prompt object back to waiting.
	 */
	public final void endPrompt()
	{
		clearKeys();
		mashing = false;
		promptTicks = 0;
		world.resetPrompt();
		for( int i = 0; i < world.units.size(); i++ )
		{
			GameUnit unit = (GameUnit)world.units.elementAt( i );
			if( unit.typeId == 188 || unit.typeId == 187 )
			{
				unit.resetPrompt( false );
			}
		}
	}
	
	public final boolean isHealthItem()
	{
		if( typeId != 142 && typeId != 138 )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Enemies other than the ball boss start to wander on a 35% roll.
	 */
	public final void maybeReact()
	{
		if( isBallBoss() )
		{
			return;
		}
		if( !isEnemy( this ) )
		{
			return;
		}
		if( RandomUtil.randomPercent() < 35 )
		{
			MobBehavior.startWander( this );
		}
	}
	
	/**
	 * True once more than 30 Effects frames have passed since markActiveTick.
	 */
	public final boolean canAct()
	{
		if( Effects.getInstance().frameCount - lastActionFrame > 30 )
		{
			return true;
		}
		return false;
	}
	
	public final void markActiveTick()
	{
		lastActionFrame = Effects.getInstance().frameCount;
	}
	
	public final boolean canActAgain()
	{
		if( Effects.getInstance().frameCount - lastActionFrame > 30 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Back to state 1 and the idle anim; units without a state machine are left alone.
	 */
	public final void resetState()
	{
		if( animator == null )
		{
			return;
		}
		changeState( 1 );
		playIdle();
	}
	
	/**
	 * Launches a hit unit: base is half the player's frame height, e.g. a 60 px frame gives 30 px
	 * before World.scaleVelocity. depth is set at once to minus the lift, raising the unit, and
	 * velX points the way lastAttacker faces, except kind 7, which pushes away from its position.
	 * Blocking units (state 8) and the ball boss are not moved.
	 */
	public static void knockBack( GameUnit unit, int kind )
	{
		if( unit.getStateId() == 8 )
		{
			return;
		}
		if( unit.isBallBoss() )
		{
			return;
		}
		unit.stopMotion();
		int speed = 0;
		int lift = 0;
		world.player.frame.computeFrameRect();
		int height = world.player.frame.frameRect[ 3 ];
		int base = height >> 1 << 10;
		switch( kind )
		{
			case 1:
				lift = World.scaleVelocity( base );
				speed = World.scaleVelocity( 17920 );
			break;
			case 2:
				lift = World.scaleVelocity( base );
				speed = World.scaleVelocity( 17920 );
			break;
			case 3:
				speed = World.scaleVelocity( 23040 );
				unit.velZ = World.scaleVelocity( 4096 );
				// Kind 3 lands the unit at its current height (lift equals minus depth) and sends
				// it fast with a downward speed.
				lift = -unit.depth;
			break;
			case 4:
				lift = World.scaleVelocity( base );
				speed = World.scaleVelocity( 17920 );
			break;
			case 5:
				lift = World.scaleVelocity( base );
				speed = World.scaleVelocity( 17920 );
			break;
			case 6:
				// Kind 6 is a small push with an upward speed of 16 px per tick.
				speed = World.scaleVelocity( 5120 );
				unit.velZ = -16384;
			break;
			case 7:
				lift = World.scaleVelocity( base );
				speed = World.scaleVelocity( 17920 );
			break;
			case 8:
				lift = World.scaleVelocity( base );
				speed = World.scaleVelocity( 17920 );
			break;
			case 9:
				lift = World.scaleVelocity( base << 1 );
				speed = World.scaleVelocity( 23040 );
				unit.velZ = 4096;
			break;
			case 10:
				lift = World.scaleVelocity( base << 1 );
				speed = -World.scaleVelocity( 23040 );
				unit.velZ = 4096;
			break;
			default:
			break;
		}
		unit.velX = speed;
		unit.depth = -lift;
		unit.knockFacing = unit.lastAttacker.facing;
		if( kind == 7 )
		{
			if( unit.lastAttacker.worldX - unit.worldX > 0 )
			{
				unit.velX = -unit.velX;
			}
			return;
		}
		if( unit.lastAttacker.facing == 0 )
		{
			unit.velX = -unit.velX;
		}
	}
	
	public final void requestRetreat()
	{
		retreatRequested = true;
	}
	
	public final boolean isRetreatRequested()
	{
		return retreatRequested;
	}
	
	/** Hurt to half its hp or less, a unit that gets up away from the player walks off (KnockdownState, 66). */
	public final boolean wantsRetreat()
	{
		return hp <= maxHp / 2;
	}
	
	/** The aim special's companion (World.getCompanion) only plays animations. */
	public final void dropAnimator()
	{
		animator = null;
	}
	
	public final boolean isProjectile()
	{
		switch( typeId )
		{
			case 140:
			case 900:
			case 901:
				return true;
			default:
				return false;
		}
	}
	
	public final void show()
	{
		if( animator != null )
		{
			changeState( 1 );
			frame.visible = true;
		}
	}
	
	/**
	 * Nothing is spent while damage is locked.
	 */
	public final void spendCarryUse()
	{
		if( World.damageLocked )
		{
			return;
		}
		ammo--;
		if( ammo < 0 )
		{
			ammo = 0;
		}
	}
	
	/**
	 * Anim 0 when open, 1 when closed; replayed only on a change.
	 */
	public final void setOpen( boolean open )
	{
		int anim = 0;
		if( !open )
		{
			anim = 1;
		}
		if( anim != frame.anim.animId )
		{
			playAnimRaw( anim, true );
		}
	}
	
	/**
	 * Key 256 moves up and key 128 down at 8 px per tick, but only while canMoveLane allows it;
	 * otherwise vertical speed is 0.
	 */
	public final void handleLaneInput()
	{
		if( SoftKeys.isActive( 256 ) )
		{
			if( canMoveLane( -8192 ) )
			{
				velY = -8192;
				return;
			}
			velY = 0;
			return;
		}
		if( SoftKeys.isActive( 128 ) )
		{
			if( canMoveLane( 8192 ) )
			{
				velY = 8192;
				return;
			}
			velY = 0;
			return;
		}
		velY = 0;
	}
}
