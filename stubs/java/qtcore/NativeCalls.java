package qtcore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Qt's C++ core and the analytics backend, Java side: the native stand-ins in
 * stubs/native record every call here. Each call is printed and kept for tests and the start
 * command; what a native returns is the answer set for its name (false or 0 when none is set).
 */
public final class NativeCalls {

    /** One recorded native call: "Class.method" and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new HashMap<>();

    private NativeCalls() {
    }

    /** Called from C. */
    public static synchronized Object record(String name, Object[] args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("native " + call);
        return answers.get(name);
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of one name, oldest first. */
    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    public static synchronized void answer(String name, Object value) {
        answers.put(name, value);
    }

    public static synchronized void clear() {
        calls.clear();
        answers.clear();
    }
}
