package unnamed;

/**
 * Sorts parameter pairs in place (insertion sort, keeps equal names in order).
 */
public class SortUtil {
    public static void sort(NameValuePair[] pairs, NameComparator comparator) {
        for (int i = 1; i < pairs.length; i++) {
            NameValuePair pair = pairs[i];
            int j = i - 1;
            // The strict > keeps equal names in order; 0 or 1 pairs are left untouched.
            while (j >= 0 && comparator.compare(pairs[j], pair) > 0) {
                pairs[j + 1] = pairs[j];
                j--;
            }
            pairs[j + 1] = pair;
        }
    }
}
