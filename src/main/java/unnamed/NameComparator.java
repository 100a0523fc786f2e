package unnamed;

/**
 * Orders parameter pairs by name.
 */
public class NameComparator {
    /**
     * Case-sensitive String.compareTo; a null name throws NullPointerException.
     */
    public int compare(NameValuePair a, NameValuePair b) {
        return a.getName().compareTo(b.getName());
    }
}
