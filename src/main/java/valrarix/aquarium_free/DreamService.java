/*
 * Supplies the base dream service's renderer: an IsolatedRenderer built on
 * EngineContext.getInstance().
 */
package valrarix.aquarium_free;

import valrarix._engine30.EngineContext;
import valrarix._engine30.Renderer;

public class DreamService extends valrarix._engine30.BaseDreamService {
    @Override
    protected Renderer createRenderer() {
        return new IsolatedRenderer(EngineContext.getInstance());
    }
}
