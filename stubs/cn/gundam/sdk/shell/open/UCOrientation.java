// Stand-in for the game-channel SDK, not the real one: see README.md.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT
}
