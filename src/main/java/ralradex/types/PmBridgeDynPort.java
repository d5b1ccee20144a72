package ralradex.types;

import java.io.Serializable;

/** One port of the server's device bridge port map. */
public class PmBridgeDynPort implements Serializable {

	private static final long serialVersionUID = 1L;
}
