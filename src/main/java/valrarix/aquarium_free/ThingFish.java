/*
 * Simulates one aquarium creature: its mesh, texture, speeds and animation are set from a mesh
 * name, and a small set of behaviours then moves it around the tank. Each frame, update lets the
 * current Behavior turn the fish through updateYaw and updateIncline and steer it through
 * velocityTowardsDestination. When a behaviour reports that it has finished, the fish goes back to
 * swimming to a new destination. The outside calls doEatBehavior, beInterested and doFleeBehavior
 * to switch behaviours. All behaviours share the fields destPos, destAngles, destIncline and
 * moveTime. render draws the animated mesh with the yaw and incline that result.
 */
package valrarix.aquarium_free;

import valrarix._engine.AnimPlayer;
import valrarix._engine.GlobalRand;
import valrarix._engine.Mesh;
import valrarix._engine.MeshManager;
import valrarix._engine.TextureManager;
import valrarix._engine.Thing;
import valrarix._engine.Vector3;
import valrarix._engine.Vector4;

import javax.microedition.khronos.opengles.GL10;

public class ThingFish extends Thing
{
  /**
   * Destinations are picked with x between -18 and 18, and with depth offsets meant to keep z
   * between -12 and 12.
   */
  static final float FISH_X_RANGE = 18;
  static final float FISH_Z_RANGE = 12;
  
  /**
   * The base speed used by velocityTowardsDestination. Each species branch in setupForMeshName
   * overwrites it, except the jelly branch, which keeps the current value (0.66 on first setup).
   */
  float moveSpeed = 0.66f;
  float turnSpeed = 17;
  
  /**
   * Seconds since the current movement began. It drives the speed ramp-up in
   * velocityTowardsDestination over the first 3 seconds, and it is shared by the swim, eat and
   * flee behaviours.
   */
  float moveTime = 0;
  
  /**
   * The current and target pitch in degrees, applied as a rotation about the y axis in render.
   * updateIncline moves incline toward destIncline.
   */
  float incline = 0;
  float destIncline = 0;
  
  /**
   * The seahorse also sets isTurtle, so it too eats food at once and gets the turtle speed boost.
   */
  public boolean isTurtle = false;
  public boolean isJelly = false;
  public boolean isRandom = false;

  /**
   * Null only until the constructor runs setupForMeshName, which always starts swimToDestination.
   */
  private Behavior currentBehavior = null;
  
  /**
   * Each behaviour is one reused instance, so its start() must reset all of its own state before
   * it runs again.
   */
  private SwimToDestination swimToDestination = new SwimToDestination();
  private EatFishFood eatFishFood = new EatFishFood();
  private LookAtScreen lookAtScreen = new LookAtScreen();
  private FleeFromTouch fleeFromTouch = new FleeFromTouch();
  
  /**
   * The point the fish currently steers toward. Each behaviour rewrites it, and the next behaviour
   * inherits whatever value was left.
   */
  Vector3 destPos;
  /**
   * Only the a component (the yaw in degrees) is read as a target. LookAtScreen replaces the whole
   * object.
   */
  Vector4 destAngles;
  
  /**
   * update returns true when the behaviour is finished. ThingFish.update then starts
   * swimToDestination again.
   */
  private interface Behavior
  {
    public void start();
    public boolean update(float timeDelta);
  }
  
  public ThingFish(Vector3 startPos, String fishMeshName)
  {
    // startPos is stored by reference, not copied, so moving the fish also changes the caller's
    // vector. destPos gets its own copy.
    this.origin = startPos;
    this.destPos = new Vector3(startPos.x, startPos.y, startPos.z);
    this.velocity = new Vector3(0, 0, 0);
    
    // Each fish gets a uniform random size between 0.8 and 1.05. render uses scale.x and scale.z,
    // but the y scale is fixed.
    float scale = GlobalRand.floatRange(0.8f, 1.05f);
    this.scale.set(scale, scale, scale);
    
    //Face towards the other side of the screen
    if (this.origin.x > 0)
    {
      // A yaw of 0 matches what calculateYaw gives for a destination at smaller x. So a fish that
      // starts at positive x faces toward negative x, and the other case faces the other way.
      this.angles.set(0, 0, 1, 0);
      this.destAngles = new Vector4(0, 0, 1, 0);
    }
    else
    {
      this.angles.set(0, 0, 1, 180);
      this.destAngles = new Vector4(0, 0, 1, 180);
    }

    setupForMeshName(fishMeshName);
  }
  
  public void setupForMeshName(String fishMeshName)
  {
    // Clears the flags so that a second call for a different species does not keep the old turtle
    // or jelly handling.
    isTurtle = false;
    isJelly = false;
    
    if (fishMeshName.contentEquals(CustomizeActivity.FISH_RAND_NAME))
    {
      int randIndex;
      while(true)
      {
        // Draws names from fishList until IsolatedRenderer.invalidRandomFish rejects none. The
        // resolved name then goes through the branches below like any chosen name.
        randIndex = GlobalRand.intRange(0, CustomizeActivity.fishList.length);
        fishMeshName = CustomizeActivity.fishList[randIndex];
        if (IsolatedRenderer.invalidRandomFish(fishMeshName) == false)
          break;
      }
      isRandom = true;
    }
    
    this.meshName = fishMeshName;
    // The default texture stays for fish1 to fish6, which set no texture of their own.
    this.texName = "fish1";
    
    //Vary animation speeds a little bit.
    float variance = GlobalRand.floatRange(-0.1f, 0.1f);
    
    //Set up normal fish 
    if (fishMeshName.contentEquals("fish1"))
    {
      this.anim = new AnimPlayer(0, 17, 0.75f + variance, true);
      this.moveSpeed = 0.36f;
      this.turnSpeed = 42;
    }
    else if (fishMeshName.contentEquals("fish2"))
    {
      this.anim = new AnimPlayer(0, 17, 0.8f + variance, true);
      this.moveSpeed = 0.35f;
      this.turnSpeed = 39;
    }
    else if (fishMeshName.contentEquals("fish3"))
    {
      this.anim = new AnimPlayer(0, 17, 0.8f + variance, true);
      this.moveSpeed = 0.6f;
      this.turnSpeed = 36;
    }
    else if (fishMeshName.contentEquals("fish4"))
    {
      this.anim = new AnimPlayer(0, 13, 0.75f + variance, true);
      this.moveSpeed = 0.35f;
      this.turnSpeed = 35;
    }
    else if (fishMeshName.contentEquals("fish5"))
    {
      this.anim = new AnimPlayer(0, 11, 0.6f + variance, true);
      this.moveSpeed = 0.5f;
      this.turnSpeed = 34;
    }
    else if (fishMeshName.contentEquals("fish6"))
    {
      this.anim = new AnimPlayer(0, 17, 0.8f + variance, true);
      this.moveSpeed = 0.65f;
      this.turnSpeed = 32;
    }
    else if (fishMeshName.contentEquals("fish7"))
    {
      this.anim = new AnimPlayer(0, 21, 0.9f + variance, true);
      this.moveSpeed = 0.45f;
      this.turnSpeed = 30;
      this.texName = "fish7";
    }
    else if (fishMeshName.contentEquals("fish8"))
    {
      this.anim = new AnimPlayer(0, 21, 1.0f + variance, true);
      this.moveSpeed = 0.31f;
      this.turnSpeed = 27;
      this.texName = "fish8";
    }
    else if (fishMeshName.contentEquals("fish9"))
    {
      this.anim = new AnimPlayer(0, 24, 0.9f + variance, true);
      this.moveSpeed = 0.31f;
      this.turnSpeed = 39;
      this.texName = "fish9";
    }
    else if (fishMeshName.contentEquals("fish10"))
    {
      this.anim = new AnimPlayer(0, 24, 1.0f + variance, true);
      this.moveSpeed = 0.31f;
      this.turnSpeed = 27;
      this.texName = "fish10";
    }
    //Set up turtle
    else if (fishMeshName.contentEquals("sea_turtle"))
    {
      this.anim = new AnimPlayer(0, 29, 1.4f + variance, true);
      this.moveSpeed = 0.25f;
      this.turnSpeed = 22;
      this.texName = "sea_turtle";
      isTurtle = true;
    }
    else if (fishMeshName.contentEquals("seahorse"))
    {
      this.anim = new AnimPlayer(0, 39, 2.5f + variance, true);
      this.moveSpeed = 0.15f;
      this.turnSpeed = 35;
      this.texName = "seahorse";
      isTurtle = true;
    }
    else if (fishMeshName.contentEquals("fish13"))
    {
      this.anim = new AnimPlayer(0, 24, 1.3f + variance, true);
      this.moveSpeed = 0.28f;
      this.turnSpeed = 24;
      this.texName = "fisha1";
    }
    else if (fishMeshName.contentEquals("fish14"))
    {
      this.anim = new AnimPlayer(0, 19, 0.88f + variance, true);
      this.moveSpeed = 0.48f;
      this.turnSpeed = 38;
      this.texName = "fisha1";
    }
    else if (fishMeshName.contentEquals("fish15"))
    {
      this.anim = new AnimPlayer(0, 19, 1.2f + variance, true);
      this.moveSpeed = 0.28f;
      this.turnSpeed = 28;
      this.texName = "fisha1";
    }
    else if (fishMeshName.contentEquals("fish16"))
    {
      this.anim = new AnimPlayer(0, 19, 0.8f + variance, true);
      this.moveSpeed = 0.48f;
      this.turnSpeed = 34;
      this.texName = "fisha1";
    }
    else if (fishMeshName.contentEquals("fish17"))
    {
      this.anim = new AnimPlayer(0, 19, 0.8f + variance, true);
      this.moveSpeed = 0.48f;
      this.turnSpeed = 34;
      this.texName = "fisha1";
    }
    else if (fishMeshName.contentEquals("fish18"))
    {
      this.anim = new AnimPlayer(0, 19, 1.2f + variance, true);
      this.moveSpeed = 0.31f;
      this.turnSpeed = 25;
      this.texName = "fisha1";
    }
    //Set up jellyfish
    else if (fishMeshName.contentEquals("jelly"))
    {
      // The jelly branch sets no moveSpeed or turnSpeed, so it keeps whatever values the fields
      // already hold.
      this.anim = new AnimPlayer(0, 39, 2.75f + variance, true);
      this.texName = "jelly_lion";
      isJelly = true;
    }
    else if (fishMeshName.contentEquals("lionfish"))
    {
      this.anim = new AnimPlayer(0, 34, 2.25f + variance, true);
      this.moveSpeed = 0.31f;
      this.turnSpeed = 25;
      this.texName = "jelly_lion";
    }
    else if (fishMeshName.contentEquals("fish19"))
    {
      this.anim = new AnimPlayer(0, 29, 1.5f + variance, true);
      this.moveSpeed = 0.31f;
      this.turnSpeed = 25;
      this.texName = "fish19";
    }
    else if (fishMeshName.contentEquals("fish20"))
    {
      this.anim = new AnimPlayer(0, 29, 1.5f + variance, true);
      this.moveSpeed = 0.38f;
      this.turnSpeed = 35;
      this.texName = "fish20";
    }
    else if (fishMeshName.contentEquals("fish21"))
    {
      this.anim = new AnimPlayer(0, 19, 0.9f + variance, true);
      this.moveSpeed = 0.62f;
      this.turnSpeed = 37;
      this.texName = "fish21";
    }
    else if (fishMeshName.contentEquals("fish22"))
    {
      this.anim = new AnimPlayer(0, 17, 0.9f + variance, true);
      this.moveSpeed = 0.52f;
      this.turnSpeed = 56;
      this.texName = "fish22";
    }
    else if (fishMeshName.contentEquals("fish23"))
    {
      this.anim = new AnimPlayer(0, 17, 1.15f + variance, true);
      this.moveSpeed = 0.45f;
      this.turnSpeed = 48;
      this.texName = "fish23";
    }
    else if (fishMeshName.contentEquals("fish24"))
    {
      this.anim = new AnimPlayer(0, 17, 1f + variance, true);
      this.moveSpeed = 0.36f;
      this.turnSpeed = 42;
      this.texName = "fish24";
    }
    
    else if (fishMeshName.contentEquals("fish25"))
    {
      this.anim = new AnimPlayer(0, 19, 1.3f + variance, true);
      this.moveSpeed = 0.3f;
      this.turnSpeed = 29;
      this.texName = "fish25";
    }
    else if (fishMeshName.contentEquals("fish26"))
    {
      this.anim = new AnimPlayer(0, 17, 0.9f + variance, true);
      this.moveSpeed = 0.52f;
      this.turnSpeed = 56;
      this.texName = "fish26";
    }
    else if (fishMeshName.contentEquals("fish27"))
    {
      this.anim = new AnimPlayer(0, 19, 0.9f + variance, true);
      this.moveSpeed = 0.38f;
      this.turnSpeed = 38;
      this.texName = "fish27";
    }
    else if (fishMeshName.contentEquals("fish28"))
    {
      this.anim = new AnimPlayer(0, 19, 0.9f + variance, true);
      this.moveSpeed = 0.46f;
      this.turnSpeed = 44;
      this.texName = "fish28";
    }
    
    // Starting at a random frame keeps fish created at the same time out of step. Resetting to
    // swimToDestination means a call in mid-behaviour abandons eating or fleeing.
    this.anim.randomizeCurrentFrame();
    this.currentBehavior = swimToDestination;
    this.currentBehavior.start();
  }
  
  //*** Behavior control ------------------------------------------------------
  
  public void doEatBehavior(ThingFood food)
  {
    //Jellyfish and turtles cheat: They just immediately consume the food away.
    if (this.isTurtle)
    {
      // Turtles, seahorses and jellies delete the food at once and keep their current behaviour.
      // Only other fish switch to eatFishFood.
      food.delete();
    }
    else if (this.isJelly)
    {
      food.delete();
    }
    else
    {
      // The food must be set before start(), because EatFishFood.update reads it on its first
      // frame.
      this.eatFishFood.targetFood = food;
      currentBehavior = eatFishFood;
      currentBehavior.start();
    }
  }
  
  public void beInterested()
  {
    if (currentBehavior == this.swimToDestination)
    {
      // Only a fish that is currently swimming can switch to looking at the screen, and only when
      // the roll is above 90, so the chance is small.
      if (GlobalRand.intRange(0, 100) > 90)
      {
        currentBehavior = lookAtScreen;
        currentBehavior.start();
      }
    }
  }
  
  public void doFleeBehavior()
  {
    // Touching interrupts any behaviour except eating. A fish that is already fleeing restarts its
    // flee with a new destination.
    if (this.currentBehavior != this.eatFishFood)
    {
      currentBehavior = fleeFromTouch;
      currentBehavior.start();
    }
  }

  //*** Update ---------------------------------------------------------------

  @Override
  public void update(float timeDelta)
  {
    // The base update runs first, then the behaviour. A finished behaviour is replaced in the same
    // frame, and the replacement first moves on the next frame.
    super.update(timeDelta);
    
    if (this.currentBehavior != null)
    {
      boolean finished = this.currentBehavior.update(timeDelta);
      if (finished)
        selectNewBehavior();
    }
  }
  
  private void selectNewBehavior()
  {
    // Swimming is the only fallback. Every finished behaviour returns here and picks a fresh
    // destination.
    currentBehavior = this.swimToDestination;
    currentBehavior.start();
  }
  
  //*** Behavior: Swim to a destination --------------------------------------
  
  public void selectNewDestination(Vector3 startVector, Vector3 destVector, boolean maintainFacing, boolean offscreen)
  {
    float destX;
    if (maintainFacing)
    {
      // This keeps the current heading. With yaw between -90 and 90, the fish is heading toward
      // smaller x. For example, with origin.x 6 the average is (6 - 18) / 2 = -6, so destX falls
      // in [-18, -6]. Heading the other way gives (6 + 18) / 2 = 12 and destX in [12, 18].
      if (this.angles.a > -90 && this.angles.a < 90) //right
      {
        float average = ((this.origin.x + (-FISH_X_RANGE)) / 2); 
        destX = GlobalRand.floatRange(-FISH_X_RANGE, average);
      }
      else //left
      {
        float average = ((this.origin.x + FISH_X_RANGE) / 2);
        destX = GlobalRand.floatRange(average, FISH_X_RANGE);
      }
    }
    else
    {
      //Pick a random destination on the opposite side of the screen.
      destX = GlobalRand.floatRange(FISH_X_RANGE * 0.33f, FISH_X_RANGE);
      // The range starts at 18 * 0.33 = 5.94, so destX is 5.94 to 18 on the side opposite
      // startVector.x. A start at x = 0 gets a positive destX.
      if (startVector.x > 0)
        destX *= -1;
    }
    
    //Override destination if going offscreen
    if (offscreen)
    {
      // For fleeing, x snaps to the edge of the range on the side already chosen, for example -18
      // for any negative destX.
      if (destX < 0)
        destX = -FISH_X_RANGE;  
      else
        destX = FISH_X_RANGE;
    }
    
    //For depth-wise offset, simply pick an up/down offset
    float destZ = GlobalRand.floatRange(-6.5f, 6.5f);
    // If the offset would leave the range of ±12, its sign is flipped. For example, start z 10
    // with offset 4 gives 14, so the offset becomes -4 and the destination z is 6.
    if (startVector.z + destZ > FISH_Z_RANGE || startVector.z + destZ < -FISH_Z_RANGE)
    {
      destZ = destZ * -1;
    }
    
    destVector.set(destX, startVector.y, startVector.z + destZ);
  }
  
  float calculateIncline(Vector3 start, Vector3 dest)
  {
    // The pitch comes from the x-z direction of travel. Angles past ±90 are folded back by 180, so
    // 120 becomes -60. The result is negated when moving toward smaller x, so the nose tilts the
    // same way whichever way the fish faces.
    float incline = Vector3.angleFrom2dVector(
        dest.z - start.z,
        dest.x - start.x);
    
    if (incline > 90)
      incline = incline -180f;
    else if (incline < -90)
      incline = incline + 180f;

    if (dest.x < start.x)
      incline = incline * -1;
    
    return incline;
  }
  
  float calculateYaw(Vector3 start, Vector3 dest)
  {
    // The result is 0 when the destination has smaller x and 180 otherwise, including when x is
    // equal. Only these two yaw targets come from travel.
    return (start.x - dest.x) > 0 ? 0 : 180;
  }
  
  void updateIncline(float timeDelta)
  {
    // Within 10 degrees the turn rate shrinks in proportion, and within 2.5 degrees it stops. For
    // example, with turnSpeed 42 and a gap of 5 degrees, the step is 42 * 0.5 * 0.5 * timeDelta.
    // Pitch turns at half the yaw rate.
    float iDelta = this.incline - this.destIncline;
    
    float turnSpeedMod = 1;
    if (Math.abs(iDelta) < 10)
      turnSpeedMod = Math.abs(iDelta) / 10;
    
    if (iDelta > 2.5f)
    {
      this.incline -= this.turnSpeed * 0.5f * timeDelta * turnSpeedMod;
    }
    else if (iDelta < -2.5f)
    {
      this.incline += this.turnSpeed * 0.5f * timeDelta * turnSpeedMod;
    }
  }
  
  void updateYaw(float timeDelta)
  {
    // Works like updateIncline but turns at the full turnSpeed. Yaw is compared as a plain number,
    // so it is never wrapped, and a turn from 0 to 180 goes through 90.
    float aDelta = this.angles.a - this.destAngles.a;
    
    float turnSpeedMod = 1;
    if (Math.abs(aDelta) < 10)
      turnSpeedMod = Math.abs(aDelta) / 10;
    
    if (aDelta > 2.5f)
    {
      this.angles.a -= this.turnSpeed * timeDelta * turnSpeedMod;
    }
    else if (aDelta < -2.5f)
    {
      this.angles.a += this.turnSpeed * timeDelta * turnSpeedMod;
    }
  }
  
  private class SwimToDestination implements Behavior
  {
    /**
     * hurry speeds up both turning and moving by 1.5. doMovement holds the new destination back
     * until the fish has turned far enough.
     */
    private boolean hurry = false;
    private boolean doMovement = false;
    private Vector3 _destPos = new Vector3();
    private float mindChangeTime = 0;
    
    public SwimToDestination(){}
    
    public void start()
    {
      //Pick a new destination
      selectNewDestination(origin, _destPos, false, false);
      // The new target stays in _destPos for now. destPos keeps its old value, which the fish
      // keeps steering toward while it turns.
      destAngles.a = calculateYaw(origin, _destPos);
      destIncline = calculateIncline(origin, _destPos);
      doMovement = false;
      mindChangeTime = 0;
      
      //Occasionally make the fish take off really fast
      if (GlobalRand.intRange(0, 4) == 0)
      {
        hurry = true;
      }
      else
      {
        hurry = false;
      }
    }
    
    public boolean update(float timeDelta)
    {
      if (hurry)
        timeDelta *= 1.5f;
      
      //Turn towards dest.
      updateYaw(timeDelta);
      updateIncline(timeDelta);
      
      //Start moving once the turn is within 90 degrees of the destination.
      if (!doMovement && Math.abs(angles.a - destAngles.a) < 90)
      {
        // Once the yaw is within 90 degrees of the target, the destination is committed and the
        // speed ramp restarts from zero.
        destPos.set(_destPos.x, _destPos.y, _destPos.z);
        moveTime = 0;
        doMovement = true;
      }
      
      //Move time drives the speed ramp-up
      moveTime += timeDelta;
      
      //Periodically second-guess our destination
      mindChangeTime += timeDelta;
      // Every 2 seconds of real movement there is a 20% chance of a new destination on the side
      // the fish already faces. That is why only the incline is recalculated, not the yaw.
      if (mindChangeTime > 2.0f && doMovement == true)
      {
        mindChangeTime = 0;
        if (GlobalRand.floatRange(0, 1.0f) > 0.8f)
        {
          selectNewDestination(origin, _destPos, true, false);
          destPos.set(_destPos.x, _destPos.y, _destPos.z);
          destIncline = calculateIncline(origin, _destPos);
        }
      }
      
      //Let the fish move
      if (hurry)
        velocityTowardsDestination(destPos, 1.5f);
      else
        velocityTowardsDestination(destPos, 1.0f);
      
      // Arrival counts only after movement has begun, so a stale destPos near the fish cannot end
      // the behaviour during the initial turn.
      if (origin.distanceTo(destPos.x, destPos.y, destPos.z) < 2.0f && doMovement)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  private class LookAtScreen implements Behavior
  {
    private float maxTime;
    private float timeElapsed = 0;
    
    public LookAtScreen(){}
    
    public void start()
    {
      // A yaw of 70 or 110 turns the fish partway between its two travel headings, and it holds
      // that for 5 to 8 seconds.
      if (GlobalRand.intRange(0, 2) < 1)
        destAngles = new Vector4(0, 0, 1, 70);
      else
        destAngles = new Vector4(0, 0, 1, 110);
      
      timeElapsed = 0;
      maxTime = GlobalRand.floatRange(5.0f, 8.0f);
    }

    @Override
    public boolean update(float timeDelta)
    { 
      timeElapsed += timeDelta;
      
      if (timeElapsed > maxTime)
      {
        return true;
      }
      else
      {
        updateYaw(timeDelta); //Don't update incline, just Yaw
        // The velocity decays by a quarter per second of frame time, and destPos follows the fish.
        // When swimming resumes, the fish therefore steers toward its own position until it has
        // turned.
        velocity.multiply(1f - 0.25f * timeDelta);
        destPos.set(origin.x, origin.y, origin.z);
        return false;
      }
    }
  }
  
  private class EatFishFood implements Behavior
  {
    /**
     * Set by doEatBehavior before start(). It is cleared once the behaviour finishes.
     */
    public ThingFood targetFood;
    
    private boolean hasEaten = false;
    private boolean hasEatenDestSet = false;
    
    private Vector3 delta = new Vector3();
    
    public EatFishFood(){}
    
    @Override
    public void start()
    {
      hasEaten = false;
      hasEatenDestSet = false;
      // moveTime starts halfway through the ramp. This update never advances it, so away from the
      // target the ramp factor stays 0.125 + 1.5 * 0.875 / 3 = 0.5625.
      moveTime = 1.5f;
    }

    @Override
    public boolean update(float timeDelta)
    {
      //If the food has been removed, we will assume we've successfully eaten it.
      if (targetFood.isDeleted())
      {
        // Food deleted elsewhere, for example by another fish or by its 30-second expiry, counts
        // as eaten, and the fish moves on.
        hasEaten = true;
      }
      
      //Turn towards target
      if (!hasEaten)
      {
        destPos.set(targetFood.origin.x, targetFood.origin.y, targetFood.origin.z);
      }
      else if (!hasEatenDestSet)
      {
        // After eating, one new destination is chosen on the current heading. Yaw and incline are
        // then recomputed toward it every frame.
        selectNewDestination(origin, destPos, true, false);
        hasEatenDestSet = true;
      }
      
      destAngles.a = calculateYaw(origin, destPos);
      destIncline = calculateIncline(origin, destPos);
      
      // Turning is faster here (1.75x yaw, 2x pitch) and the speed multiplier is 2.5, so the fish
      // darts at the food.
      updateYaw(timeDelta * 1.75f);
      updateIncline(timeDelta * 2.0f);
      
      //Let the fish advance towards the target
      velocityTowardsDestination(destPos, 2.5f);
      
      //Are we right next to the target item?
      delta.set(destPos.x - origin.x, 0, destPos.z - origin.z);
      // The distance is measured in the x-z plane only, with y zeroed. A difference in y cannot
      // stop the food from being reached.
      float distanceToTarget = delta.magnitude();
      
      if (distanceToTarget < 2.0f)
      {
        if (!hasEaten)
        {
          //If we're here, this should mean we've successfully eaten the food.
          targetFood.delete();
          hasEaten = true;  
        }
        else if (hasEatenDestSet)
        {
          // Finishing requires reaching the destination picked after eating. Reaching the food
          // only deletes it and goes on to the next frame.
          targetFood = null;
          return true;
        }
      }
      
      return false;
    }

  }
  
  private class FleeFromTouch implements Behavior
  {
    @Override
    public void start()
    {
      // With offscreen set, the fish heads for the edge of the tank in the direction it already
      // faces.
      selectNewDestination(origin, destPos, true, true);
      destAngles.a = calculateYaw(origin, destPos);
      destIncline = calculateIncline(origin, destPos);
      
    }

    @Override
    public boolean update(float timeDelta)
    {
      // Fleeing turns yaw at three times the normal rate and moves at five times the speed. It
      // ends within 2 units of the edge point.
      updateYaw(timeDelta * 3.0f);
      updateIncline(timeDelta);
      moveTime += timeDelta;
      velocityTowardsDestination(destPos, 5.0f);
      if (origin.distanceTo(destPos.x, destPos.y, destPos.z) < 2.0f)
        return true;
      else
        return false;
    }
  }
  
  //Move the fish towards its destination but also limit max speed.
  private void velocityTowardsDestination(Vector3 dest, float speedMult)
  {
    float xDelta = dest.x - origin.x;
    float zDelta = dest.z - origin.z;
    
    //Scale down our speed as we approach a target destination.
    float length = (float)Math.sqrt(xDelta*xDelta + zDelta*zDelta);
    // The base speed factor of 6 is boosted for turtles and multiplied by speedMult, then shaped
    // by the approach and ramp-up rules below.
    float speedMod = 6;
    
    //Turtles get a speed boost during part of their animation cycle.
    if (isTurtle)
    {
      float completion = anim.getPercentageComplete();
      // The boost peaks at 1 when a third of the cycle is done and falls to 0 from two thirds
      // onward. For example, at 0.5 complete it is 1 - 0.5 = 0.5, giving 6 + 3 = 9.
      float boost = 1f - Math.abs(3 * completion - 1f);
      if (boost < 0)
        boost = 0;
      speedMod = speedMod + speedMod * boost;
    }
    
    speedMod *= speedMult;
    
    // Near the target the speed eases off. At length 1 the factor is 0.125 + 0.5 = 0.625.
    // Otherwise, during the first 3 seconds of moveTime it ramps from 0.125 to 1.
    if (length < 1.75f)
    {
      //Scale down our speed
      speedMod *= 0.125f + length / 2.0f;  
    }
    else if (moveTime < 3)
    {
      //Scale up our speed
      speedMod *= 0.125 + moveTime * 0.875 / 3.0;
    }
    
    // The offsets become a unit direction. When the fish is exactly on the target, both offsets
    // are already 0 and no push is added.
    if (length > 0)
    {
      xDelta /= length;
      zDelta /= length;
    }
    else
    {
      xDelta = 0;
    }
    
    //Do a very small amount of speed smoothing
    velocity.x *= 0.9f;
    velocity.z *= 0.9f;
    
    // Damping by 0.9 and adding a fixed step makes the velocity settle at ten times the step,
    // which is moveSpeed * speedMod. For fish1 at base speed that is 0.36 * 6 = 2.16. This
    // smoothing is per call and is not scaled by timeDelta.
    velocity.x += moveSpeed * xDelta * speedMod * 0.1f;
    velocity.z += moveSpeed * zDelta * speedMod * 0.1f;
  }

  //*** Rendering anim mesh -------------------------------------------------
  
  @Override
  public void render(GL10 gl, TextureManager texManager, MeshManager meshManager)
  {
    //If there's no texture or mesh to use, don't draw anything.
    if (texName == null || meshName == null)
      return;
    
    //ignore fish food alpha
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    // The blend function treats colour as already multiplied by alpha. Alpha testing is switched
    // on only while the fish is drawn and switched off again at the end.
    gl.glEnable(GL10.GL_ALPHA_TEST);
    
    int texID = texManager.getTextureID(gl, texName);
    Mesh m = meshManager.getMeshByName(gl, meshName);
    
    gl.glPushMatrix();
      gl.glTranslatef(origin.x, origin.y, origin.z);
      // The y scale is fixed at 0.25 for every fish, whatever scale.y holds.
      gl.glScalef(scale.x, 0.25f, scale.z);
      gl.glRotatef(angles.a, angles.x, angles.y, angles.z);
      // Incline is applied after yaw, so it pitches the fish in its own rotated frame.
      gl.glRotatef(incline, 0, 1, 0);
      
      gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);
      if (anim == null)
      {
        m.render(gl);
      }
      else
      {
        // With interpolation, the current frame is blended toward the next one by the player's
        // blend amount. Otherwise the current frame is drawn as it is.
        if (animInterpolate)
          m.renderFrameInterpolated(gl, anim.getCurrentFrame(), anim.getBlendFrame(), anim.getBlendFrameAmount());
        else
          m.renderFrame(gl, anim.getCurrentFrame());
      }
    gl.glPopMatrix();
    
    // Turned off here so that things drawn afterwards are not clipped by this fish's alpha test.
    gl.glDisable(GL10.GL_ALPHA_TEST);
  }
}
