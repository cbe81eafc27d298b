// Stand-in for the native engine (the C++ core reached over JNI), which can't be had here.
// The shadows beside this class take the place of the project's `native` methods: each records its
// call here with its arguments, and returns what a run has set with answer() where the engine answers.
package com.e1c.stubs;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {

    /** One call of a native method, as the engine received it. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            return name + java.util.Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new HashMap<>();

    // The application of the run that the calls and answers belong to: each test has its own.
    private static Object run;

    private Engine() {
    }

    // A new run (a new test's application) starts with an engine that has heard nothing.
    private static void forgetEarlierRuns() {
        Object application = RuntimeEnvironment.getApplication();
        if (application != run) {
            calls.clear();
            answers.clear();
            run = application;
        }
    }

    /** Records a call of the native `name` (as "Class.method"). */
    public static synchronized void record(String name, Object... args) {
        forgetEarlierRuns();
        calls.add(new Call(name, args));
        Engine.class.notifyAll();
    }

    /** The calls of the native `name`, oldest first. */
    public static synchronized List<Call> calls(String name) {
        forgetEarlierRuns();
        List<Call> found = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    /** The latest call of `name`, or null. */
    public static synchronized Call last(String name) {
        forgetEarlierRuns();
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).name.equals(name))
                return calls.get(i);
        return null;
    }

    /** Waits up to `millis` for `count` calls of `name` (a call that comes from another thread). */
    public static synchronized List<Call> await(String name, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        List<Call> found;
        while ((found = calls(name)).size() < count && System.currentTimeMillis() < end)
            Engine.class.wait(Math.max(1, end - System.currentTimeMillis()));
        return found;
    }

    /** Sets what the native `name` returns from now on. */
    public static synchronized void answer(String name, Object value) {
        forgetEarlierRuns();
        answers.put(name, value);
    }

    /** What the run has set for `name`, else `otherwise`. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T answerOf(String name, T otherwise) {
        forgetEarlierRuns();
        return answers.containsKey(name) ? (T) answers.get(name) : otherwise;
    }

    /** Forgets the calls and answers of the run before. */
    public static synchronized void reset() {
        calls.clear();
        answers.clear();
    }
}
