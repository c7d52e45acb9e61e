// Stand-in for React Native's Promise (the host hands it in): only the members this module calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
