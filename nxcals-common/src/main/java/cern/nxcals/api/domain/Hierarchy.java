/*
 * Describes one node of a tree of nodes belonging to a system spec, with the variables attached to
 * it and a slash-style path from the root. Instances come only from the builder, which checks the
 * name and the parent rule, copies the variable set and computes the path from the parent's own
 * path, so building a child requires its parent to be built first. Equality uses only system spec
 * and path, so two nodes at the same path in the same system are equal whatever their ids or
 * variables.
 */
package cern.nxcals.api.domain;

import cern.nxcals.common.Constants;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@EqualsAndHashCode(of = { "systemSpec", "nodePath" })
@Builder(builderClassName = "Builder", toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonDeserialize(builder = Hierarchy.Builder.class)
public class Hierarchy implements Identifiable {
    long id;
    @NonNull
    String name;
    String description;
    // Null only for the root node; the builder rejects any other name without a parent.
    Hierarchy parent;
    @NonNull SystemSpec systemSpec;
    // Each built instance owns its own copy of this set, so add and remove below change this node
    // only, not the builder's or caller's collection.
    @NonNull Set<Variable> variables;
    String nodePath;

    public void addVariable(Variable variable) {
        variables.add(variable);
    }

    public void removeVariable(Variable variable) {
        variables.remove(variable);
    }

    @JsonIgnore
    public boolean isRoot() {
        return (parent == null);
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * The first character must be a letter, digit, dash, underscore or dot, and spaces are
         * allowed only after it, so "a b" passes while " a" and "" are rejected.
         */
        private static final String PATTERN_STRING = "[0-9a-zA-Z\\-_.]{1,1}[0-9a-zA-Z\\-_. ]{0,}";
        private static final Pattern PATTERN = Pattern.compile(PATTERN_STRING);
        private long id = NOT_SET;

        private Builder id(long id) {
            //private, so that users of the builder cannot set the id
            this.id = id;
            return this;
        }

        public Hierarchy build() {
            validate();
            //the node path is always computed, never taken from the builder
            return new Hierarchy(id, name, description, parent, systemSpec, 
                    variables !=null ? new HashSet<>(variables) : new HashSet<>(), getNodePath());
        }

        /**
         * The root-name checks run before the pattern check, so a child named like the root fails
         * as a reserved name rather than on pattern.
         */
        private void validate() {
            if (isRootName() && parent != null) {
                throw new IllegalStateException("Hierarchy node name [" + name
                        + "] uses a reserved keyword. Cannot create/modify a node called "
                        + Constants.HIERARCHY_ROOT_NAME.getContent());
            }
            if (!isRootName() && parent == null) {
                throw new IllegalStateException("Hierarchy node [" + name + "] specifies no parent node");
            }
            if (!PATTERN.matcher(name).matches()) {
                throw new IllegalArgumentException(
                        "Hierarchy node name [" + name + "] illegal, must follow pattern " + PATTERN_STRING);
            }
        }

        private boolean isRootName() {
            return Constants.HIERARCHY_ROOT_NAME.getContent().equals(name);
        }

        private Builder nodePath(String string) {
            //no-op, the node path is derived in getNodePath()
            return this;
        }

        /**
         * For a parent path ending in "/", that slash is removed before the separator and name are
         * appended.
         */
        private String getNodePath() {
            //the root has the separator as its path, other nodes append their name to the parent's path
            return parent == null ? Constants.HIERARCHY_SEPARATOR.getContent() :
                    parent.getNodePath().replaceFirst("/$", "")
                            + Constants.HIERARCHY_SEPARATOR.getContent() + name;
        }
    }
}
