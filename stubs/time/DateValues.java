// Stand-in for the database SDK's server values: CURRENT marks a value the server replaces with its
// current time (the stand-in database does this when it is written).
package time;

import java.util.Collections;
import java.util.Map;

public class DateValues {
    public static final Map<String, String> CURRENT = Collections.singletonMap(".sv", "timestamp");

    private DateValues() {
    }
}
