package it.garnotix.myapplication;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Volley's request queues under the tests (robolectric.properties names this shadow for every
 * test): the requests the app's screens sent whose answer has not reached its listener yet. Volley
 * hands answers to the main looper, which every test of the JVM shares: a test that ended before
 * an answer came would leave it to the next test. Each test ends with {@link #awaitAnswers}.
 */
@Implements(RequestQueue.class)
public class RequestsInFlight {

    /** Each request not finished yet, with the application of the test that sent it. */
    private static final Map<Request<?>, Object> SENT = new ConcurrentHashMap<>();

    @RealObject
    private RequestQueue queue;

    @Implementation
    protected void start() {
        Object app = RuntimeEnvironment.getApplication();
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) SENT.put(request, app);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) SENT.remove(request);
        });
        reflector(Queue.class, queue).start();
    }

    /**
     * Runs the main looper until each request this test sent has had its answer (a request that an
     * answer sends in turn, too). Whatever is left then, of this test or of an earlier one, is
     * cancelled: its answer reaches no listener.
     */
    public static void awaitAnswers() {
        try {
            AppTestBase.idleUntil("the answers of the requests sent", () -> !SENT.containsValue(RuntimeEnvironment.getApplication()));
        } finally {
            SENT.keySet().forEach(Request::cancel);
            SENT.clear();
        }
    }

    @ForType(RequestQueue.class)
    interface Queue {
        @Direct
        void start();
    }
}
