package ca.vallania.gpsiris.services.queries;

//#region Helper interface
public interface IQuery
{
	/**
	 * Returns the request as JSON text.
	 */
	public abstract String queryString();
}
//#endregion Helper interface
