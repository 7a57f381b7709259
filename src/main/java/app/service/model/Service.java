/*
 * Keeps a service's ServiceGroup entries by id in a concurrent map, beside a name and a list of
 * ServiceInfo entries. Adds and removes ignore empty ids and null groups, and a lookup with an
 * empty id logs a warning and returns null.
 */
package app.service.model;

import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Service {

    private List<ServiceInfo> infos = new ArrayList<>(16);

    private final Map<String, ServiceGroup> groups = new ConcurrentHashMap<>(16);
    private String name;

    public ServiceGroup getGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            Logger.w("Service", "In servings.getServing(String groupId), the groupId is Empty or null");
            return null;
        }

        return groups.get(groupId);
    }

    public List<ServiceInfo> getInfos() {
        // Returns the stored list itself, so changes made by the caller show up here; setInfos
        // replaces the whole list.
        return infos;
    }

    public void addGroup(String groupId, ServiceGroup group) {
        if (TextUtils.isEmpty(groupId) || group == null) {
            return;
        }
        // An existing group under the same id is replaced.
        groups.put(groupId, group);
    }

    public void setInfos(List<ServiceInfo> infos) {
        this.infos = infos;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty ids are ignored, as in addGroup.
     */
    public void removeGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        groups.remove(groupId);
    }

    public void setName(String name) {
        this.name = name;
    }
}
