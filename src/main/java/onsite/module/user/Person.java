/*
 * Read-only name and enterprise id of the signed-in user. Its fields and constructor are
 * package-private, so only package code such as UserSession fills them.
 */
package onsite.module.user;

public class Person {
    String enterprisePersonId;

    String firstName;

    String lastName;

    String id;

    Person() {
    }

    public String getEnterprisePersonId() {
        return enterprisePersonId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
