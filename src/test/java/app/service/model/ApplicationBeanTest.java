/*
 * Tests the keyed collections of ApplicationBean, Service and ServiceInfo: services by name,
 * groups by id and tags as a set. It also covers how empty and null keys are refused and logged
 * under each class's log tag.
 */
package app.service.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBeanTest {

    @Test
    public void holdsAndFindsServicesAndGroupsAndLogsOnAnEmptyName() {
        ApplicationBean app = new ApplicationBean();
        Service service = new Service();
        ServiceGroup group = new ServiceGroup();
        app.addService("print", service);
        // The empty name is not stored: getService("") later answers null. This call is the one
        // log entry expected under "ApplicationBean".
        app.addService("", new Service());
        service.addGroup("g1", group);
        assertSame(service, app.getService("print"));
        assertSame(group, app.getService("print").getGroup("g1"));
        assertNull(app.getService("scan"));

        assertNull(app.getService(""));
        // A null group id answers null and writes the one log entry expected under "Service".
        assertNull(service.getGroup(null));
        assertEquals(1, ShadowLog.getLogsForTag("ApplicationBean").size());
        assertEquals(1, ShadowLog.getLogsForTag("Service").size());
    }

    @Test
    public void removesGroupsByIdAndAddsAndRemovesTags() {
        Service service = new Service();
        ServiceGroup group = new ServiceGroup();
        service.addGroup("g1", group);
        // An empty id removes nothing, so g1 is still found.
        service.removeGroup("");
        assertSame(group, service.getGroup("g1"));
        service.removeGroup("g1");
        assertNull(service.getGroup("g1"));

        ServiceInfo info = new ServiceInfo();
        info.addTag("label");
        info.addTag("receipt");
        info.removeTag("label");
        // getTags is compared with a singleton Set, so tags behave as a set and removal leaves
        // only "receipt".
        assertEquals(Collections.singleton("receipt"), info.getTags());
    }
}
