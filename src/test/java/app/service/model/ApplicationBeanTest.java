package app.service.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBeanTest {

    @Test
    public void holdsAndFindsServicesAndGroupsAndLogsOnAnEmptyName() {
        ApplicationBean app = new ApplicationBean();
        Service service = new Service();
        ServiceGroup group = new ServiceGroup();
        app.addService("print", service);
        app.addService("", new Service());
        service.addGroup("g1", group);
        assertSame(service, app.getService("print"));
        assertSame(group, app.getService("print").getGroup("g1"));
        assertNull(app.getService("scan"));

        assertNull(app.getService(""));
        assertNull(service.getGroup(null));
        assertEquals(1, ShadowLog.getLogsForTag("ApplicationBean").size());
        assertEquals(1, ShadowLog.getLogsForTag("Service").size());
    }
}
