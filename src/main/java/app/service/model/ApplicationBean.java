/*
 * Holds an app name and a concurrent map from service name to Service. Adding with an empty name
 * or a null service does nothing, and a lookup with an empty name logs a warning and returns null.
 */
package app.service.model;

import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationBean {

    private final Map<String, Service> services = new ConcurrentHashMap<>(16);

    private String appName;

    public Service getService(String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {
            Logger.w("ApplicationBean", "In getServing(String serviceName), the serviceName is Empty or null");
            return null;
        }
        return services.get(serviceName);
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Takes a timeout but stores nothing, so the value has no effect.
     */
    public void setTimeout(long timeout) {
    }

    public void addService(String serviceName, Service service) {
        if (TextUtils.isEmpty(serviceName) || service == null) {
            return;
        }
        // A second service under the same name replaces the first.
        services.put(serviceName, service);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
