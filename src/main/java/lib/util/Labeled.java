package lib.util;

/**
 * Objeto con etiqueta, descripción y código para mostrar
 */
public interface Labeled
{
	public String getLabel();

	public String getDescription();

	public String getCode();
}
