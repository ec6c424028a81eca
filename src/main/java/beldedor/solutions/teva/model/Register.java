/*
 * Plain holder whose readable fields are only the token and the name. id, pictureRoute and
 * register are set but never returned by this class.
 */
package beldedor.solutions.teva.model;

/**
 * One entry of splashurl: the register token of an event, found by the event name.
 */
public class Register {

    private int id;
    private String token;
    private String pictureRoute;
    /**
     * A boolean flag named like the class. It has a setter and no getter.
     */
    private boolean register;
    private String name;

    public void setId(int id) { this.id = id; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public void setPictureRoute(String pictureRoute) { this.pictureRoute = pictureRoute; }

    public void setRegister(boolean register) { this.register = register; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
