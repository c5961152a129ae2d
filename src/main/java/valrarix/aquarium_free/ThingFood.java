package valrarix.aquarium_free;

import valrarix._engine.GlobalRand;
import valrarix._engine.Thing;
import valrarix._engine.Vector3;
import valrarix._engine.Vector4;

/**
 * Food sinks along z, slows as it nears 0, stops below 0, and deletes itself after 30 seconds.
 */
public class ThingFood extends Thing
{
  float rotationSpeed = 120.0f;
  
  public ThingFood(Vector3 startPos)
  {
    // Stores the caller's vector, not a copy, so later movement changes that vector.
    origin = startPos;
    
    angles = new Vector4(1, 0.5f, 1, 0);
    
    velocity = new Vector3(0, 0, -1);
    
    meshName = "plane_16x16";
    texName = "food";
    scale = new Vector3(0.04f, 0.04f, 0.04f);
    
    targetName = "food";
    
    rotationSpeed = GlobalRand.floatRange(90.0f, 150.0f);
  }
  
  @Override
  public void update(float timeDelta)
  {
    super.update(timeDelta);
    
    //Stop the food once it has sunk below z = 0.
    if (origin.z < 0)
    {
      // Stops all drift once below zero, including the sideways motion.
      velocity.set(0, 0, 0);
    }
    else
    {
      //Drift sideways and sink, slowing down as z approaches 0.
      velocity.set(0.5f, 0, origin.z * -0.1f);
    }
    
    //Spin
    angles.a += rotationSpeed * timeDelta;
    
    //Remove after 30 seconds
    if (sTimeElapsed > 30.0f)
    {
      delete();
    }
  }
}
