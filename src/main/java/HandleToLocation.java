import java.util.HashMap;

/**
 * Static map of each hub's handle to the body location (section) it serves.
 */
public class HandleToLocation {
    /**
     * Shared and static. PersistOffsets clears and refills it on each load, and a handle put twice
     * keeps its last location.
     */
    private static HashMap<String, String> locations = new HashMap<>();

    public static void put(String handle, String location){
        locations.put(handle, location);
    }

    public static boolean containsValue(String location){
        return locations.containsValue(location);
    }

    public static void clear(){
        locations.clear();
    }
}
