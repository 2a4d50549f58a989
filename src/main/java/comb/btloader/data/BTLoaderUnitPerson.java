/*
 * One person of a unit: id and two names, Lombok accessors.
 */
package comb.btloader.data;

import lombok.Data;

@Data
public class BTLoaderUnitPerson {
	private long personId;
	private String firstName;
	private String lastName;
}
