// Stand-in for the game-channel SDK, not the real one: see README.md.
package cn.gundam.sdk.shell.even;

/** The app's receiver of SDK answers: the SDK calls its methods marked with {@link Subscribe}. */
public abstract class SDKEventReceiver {
}
