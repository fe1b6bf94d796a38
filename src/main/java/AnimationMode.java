/**
 * The static animation mode: "full", "upper" or "lower".
 */
public class AnimationMode {
    /**
     * Null until a mode is set, and Server's frame loop calls equals on it, so it must be set
     * before that loop starts.
     */
    private static String mode;

    public static void setMode(String newMode){
        mode = newMode;
    }

    public static String getMode(){
        return mode;
    }
}
