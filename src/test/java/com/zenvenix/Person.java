/*
 * A persistence-capable class written out by hand. Each getter calls ObjectStore.fetch and each
 * setter calls ObjectStore.dirty before using its field. initializeContents and flushContents copy
 * the three fields from and to a GenericObject by field number, using the registered info, and
 * clearContents empties them.
 */
package com.zenvenix;

/**
 * A small persistence-capable class for tests, made so by hand as the library's
 * own classes are: a hollow constructor taking a ClassInfo, a registered
 * ClassInfo, and the contents moved by field number (1 name, 2 age, 3 friend).
 */
public class Person extends Persistent {
    /**
     * Registered once when the class loads; the same info goes to every GenericObject call so that
     * the field numbers resolve against Person's layout.
     */
    static final ClassInfo info =
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.Person"));

    private String name;
    private int age;
    private Person friend;

    public Person(String name, int age, Person friend) {
        this.name = name;
        this.age = age;
        this.friend = friend;
    }

    /** The constructor the database uses to make a hollow object. */
    public Person(ClassInfo info) {
    }

    public String getName() {
        ObjectStore.fetch(this);
        return name;
    }

    public void setName(String name) {
        ObjectStore.dirty(this);
        this.name = name;
    }

    public int getAge() {
        ObjectStore.fetch(this);
        return age;
    }

    public void setAge(int age) {
        ObjectStore.dirty(this);
        this.age = age;
    }

    public Person getFriend() {
        ObjectStore.fetch(this);
        return friend;
    }

    public void setFriend(Person friend) {
        ObjectStore.dirty(this);
        this.friend = friend;
    }

    public void initializeContents(GenericObject handle) {
        // The field numbers 1 to 3 must match those written in flushContents.
        name = handle.getStringField(1, info);
        age = handle.getIntField(2, info);
        friend = (Person) handle.getClassField(3, info);
    }

    public void flushContents(GenericObject handle) {
        handle.setStringField(1, name, info);
        handle.setIntField(2, age, info);
        handle.setClassField(3, friend, info);
    }

    /**
     * Resets every field to its default, so the object holds no contents.
     */
    public void clearContents() {
        name = null;
        age = 0;
        friend = null;
    }
}
