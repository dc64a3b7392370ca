// Stand-in for the game-channel SDK, not the real one: see README.md.
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/** Named parameters handed to the SDK. */
public class SDKParams extends HashMap<String, Object> {
}
