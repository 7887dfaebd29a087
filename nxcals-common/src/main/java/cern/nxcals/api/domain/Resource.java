/*
 * Groups the storage locations used for data: one HBase namespace plus sets of HDFS paths and
 * HBase table names. Jackson builds it through the builder, whose singular adders collect set
 * entries one by one.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.net.URI;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

@Getter
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = Resource.Builder.class)
public class Resource {
    @NonNull
    private final String hbaseNamespace;
    @NonNull
    @Singular
    private final Set<URI> hdfsPaths;
    @Singular
    @NonNull
    private final Set<String> hbaseTableNames;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        //namespace used unless one is set explicitly
        private String hbaseNamespace = "default";
    }

}
