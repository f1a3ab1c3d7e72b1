package ch.clientcard.android.service.db;

import android.database.sqlite.SQLiteOpenHelper;

import ch.clientcard.android.dao.db.models.Company;

/**
 * Stores the company per data version; its locations are kept by LocationDBService, keyed to the
 * company's row.
 */
public class CompanyDBService extends BaseDBService<Company> {

    private final LocationDBService mLocationService;

    CompanyDBService(SQLiteOpenHelper helper, LocationDBService locationService) {
        super(helper, DaoServiceFactory.TABLE_COMPANIES, Company.class);
        mLocationService = locationService;
    }

    /**
     * Saves the company, then makes its locations the only ones stored for it.
     */
    @Override
    public synchronized void save(Company company) {
        // super.save must come first: it gives the company its row id and version, which the
        // locations are keyed to.
        super.save(company);
        mLocationService.saveForCompany(company.getId(), company.getVersion(), company.getLocations());
    }

    @Override
    protected void onRead(Company company) {
        // Keyed by the company's row id, so only the locations saved with this row are read.
        company.setLocations(mLocationService.readByCompany(company.getId()));
    }

    @Override
    protected String getServerId(Company company) {
        // The server id is stored as text. For example, id 42 becomes "42".
        return String.valueOf(company.getMId());
    }

    @Override
    protected Long getVersion(Company company) {
        return company.getVersion();
    }

    @Override
    protected void setRow(Company company, long id, long version) {
        company.setId(id);
        company.setVersion(version);
    }
}
