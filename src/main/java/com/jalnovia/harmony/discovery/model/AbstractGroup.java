package com.jalnovia.harmony.discovery.model;

/**
 * Base for a group (such as a room) reported by a gateway. Groups are equal when their ids are,
 * whatever their concrete class, so a probe that only overrides getId finds the stored group.
 */
public abstract class AbstractGroup {

    protected String id;
    protected String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractGroup)) {
            return false;
        }
        String otherId = ((AbstractGroup) o).getId();
        return getId() != null && getId().equals(otherId);
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.format("{id: %s, name: %s}", getId(), getName());
    }
}
