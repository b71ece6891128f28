// Stand-in for the client application that the launcher downloads as app_login_client.jar;
// it only prints the arguments it was started with.
package app.login.applications;

import java.util.Arrays;

public class DPS
{
    public static void main(String[] args)
    {
        System.out.println("DPS stand-in started with: " + Arrays.toString(args));
    }
}
