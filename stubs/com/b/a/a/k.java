package com.b.a.a;

/**
 * Stand-in for the analytics SDK's custom event: a name, a type and an id, set in a chain.
 */
public final class k {

    private String name;
    private String type;
    private String id;

    public k b(String name) {
        this.name = name;
        return this;
    }

    public k c(String type) {
        this.type = type;
        return this;
    }

    public k a(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + id + ")";
    }
}
