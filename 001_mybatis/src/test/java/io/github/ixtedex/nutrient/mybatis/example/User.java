/*
 * Row type the result-map tests expect users rows to become; Lombok's equals lets whole rows be
 * compared.
 */
package io.github.ixtedex.nutrient.mybatis.example;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {

	private Long id;
	private String name;
	private String email;
	private Boolean deleted;
	private LocalDateTime createdAt;
}
