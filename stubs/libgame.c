/* Stand-in for the game's native library (the cocos2d-x engine and the game's C++/Lua, not rebuilt here):
 * empty, built by the pom with gcc into target/native/libgame.so so that System.loadLibrary("game") loads. */
