/*
 * Holds one event's data as fields set one by one by the parsing code. Getters exist only for the
 * id, name, status, logo and the two colors, so the address, description, dates, image route and
 * privacy flags can be set but not read back through this class.
 */
package beldedor.solutions.teva.model;

/**
 * One event as returned by eventnumberurl. Colors are "#RRGGBB" strings.
 */
public class Evento {

    private int id;
    private String name;
    private String address;
    private String descripcion;
    private String startDate;
    private String endDate;
    /**
     * A boolean read through isStatus. The class gives it no meaning beyond true or false.
     */
    private boolean status;
    private String imageRoute;
    private String logo;
    /**
     * Neither color is checked here, so a value not in the documented form reaches whatever code
     * parses it.
     */
    private String color;
    private String bgColor;
    /**
     * Setter only, like privateWall.
     */
    private boolean privateGallery;
    private boolean privateWall;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setAddress(String address) { this.address = address; }

    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }

    public void setStartDate(String startDate) { this.startDate = startDate; }

    public void setEndDate(String endDate) { this.endDate = endDate; }

    public boolean isStatus() { return status; }

    public void setStatus(boolean status) { this.status = status; }

    public void setImageRoute(String imageRoute) { this.imageRoute = imageRoute; }

    public String getLogo() { return logo; }

    public void setLogo(String logo) { this.logo = logo; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public String getBgColor() { return bgColor; }

    public void setBgColor(String bgColor) { this.bgColor = bgColor; }

    public void setPrivateGallery(boolean privateGallery) { this.privateGallery = privateGallery; }

    public void setPrivateWall(boolean privateWall) { this.privateWall = privateWall; }
}
