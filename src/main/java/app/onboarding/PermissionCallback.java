package app.onboarding;

import Q.Unit;
import Y.Function0;

/**
 * No-op callback that always returns Unit.INSTANCE.
 */
public final class PermissionCallback implements Function0 {
    @Override // Y.Function0
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
