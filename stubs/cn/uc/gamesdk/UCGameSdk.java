// Stand-in for the game-channel SDK, not the real one: see README.md.
// It signs in and bills nobody: it checks what it is given and answers through the
// registered receivers on the main thread, and a pay is always left unpaid unless a test says otherwise.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {
    private static final UCGameSdk SDK = new UCGameSdk();
    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean inited;
    private boolean paid;
    private String sid;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /** For tests only: pays are answered as paid (event 7) instead of unpaid (event 8). */
    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
        Object game = params.get("gameParams");
        inited = game instanceof ParamInfo && ((ParamInfo) game).getGameId() > 0;
        sid = null;
        if (inited) {
            send(1);
        } else {
            send(2, "gameParams with a game id is missing");
        }
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        sid = UUID.randomUUID().toString();
        send(4, sid);
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        if (sid == null) {
            send(14);
        } else {
            sid = null;
            send(13);
        }
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        String amount = (String) params.get("amount");
        String cpOrderId = (String) params.get("cpOrderId");
        if (!positive(amount) || cpOrderId == null || cpOrderId.isEmpty()) {
            throw new IllegalArgumentException("amount must be positive and cpOrderId given");
        }
        send(paid ? 7 : 8, new OrderInfo(cpOrderId, amount));
    }

    public void exit(Activity activity, SDKParams params) {
        send(15);
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!inited) {
            throw new AliNotInitException("sdk not initialised");
        }
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }

    private static boolean positive(String amount) {
        try {
            return Double.parseDouble(amount) > 0;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /** Calls each receiver's methods marked with this event, with as many of the arguments as they take. */
    private void send(int event, Object... args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        method.setAccessible(true);
                        try {
                            method.invoke(receiver, Arrays.copyOf(args, method.getParameterCount()));
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }
}
