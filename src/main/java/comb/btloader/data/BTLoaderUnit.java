/*
 * Mutable holder of one unit's id, description, resident code and persons, with Lombok-generated
 * accessors.
 */
package comb.btloader.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class BTLoaderUnit {
    private long unitId;
    private String unitDesc;
    private String residentCode;

    /**
     * Starts empty rather than null, so persons can be added immediately.
     */
    private List<BTLoaderUnitPerson> persons = new ArrayList<>();
}
