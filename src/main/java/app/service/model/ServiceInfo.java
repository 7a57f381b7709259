/*
 * Holds one tag string and a set of tag names, which addTag creates when it is first needed.
 */
package app.service.model;

import java.util.HashSet;
import java.util.Set;

public class ServiceInfo {

    private  String tag;

    private  Set<String> tags;

    public Set<String> getTags() {
        // Null until addTag or setTags runs.
        return tags;
    }

    /**
     * Creates the tag set when there is none.
     */
    public void addTag(String tagName) {
        if (tags == null) {
            tags = new HashSet<>();
        }
        tags.add(tagName);
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void removeTag(String tagName) {
        if (tags != null) {
            // Removing a tag before any set exists does nothing.
            tags.remove(tagName);
        }
    }

}
