package train.model.autogen;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;

import util.Location;

/**
 * GENERATED, DO NOT MODIFY!
 */
public interface RouteData {

    int MAP_WIDTH = 2000;
    int MAP_HEIGHT = 1500;

    Location[][] ROUTES = {
        Location.fromData(""), // 1
        Location.fromData(""), // 2
        Location.fromData(""), // 3
        Location.fromData(""), // 4
        Location.fromData(""), // 5
        Location.fromData(""), // 6
        Location.fromData(""), // 7
        Location.fromData(""), // 8
        Location.fromData(""), // 9
        Location.fromData(""), // 10
        Location.fromData(""), // 11
        Location.fromData(""), // 12
        Location.fromData(""), // 13
        Location.fromData(""), // 14
        Location.fromData(""), // 15
        Location.fromData(""), // 16
        Location.fromData(""), // 17
        Location.fromData(""), // 18
        Location.fromData(""), // 19
        Location.fromData(""), // 20
    };

    Shape[][] SHAPES = {
        { // 1
            new Line2D.Float(150.0f, 350.0f, 950.0f, 350.0f), // path
            new Arc2D.Float(850.0f, 350.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1050.0f, 450.0f, 1050.0f, 450.0f), // path
            new Arc2D.Float(850.0f, 350.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(950.0f, 550.0f, 150.0f, 550.0f), // path
            new Arc2D.Float(50.0f, 350.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(50.0f, 450.0f, 50.0f, 450.0f), // path
            new Arc2D.Float(50.0f, 350.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 2
            new Line2D.Float(350.0f, 150.0f, 450.0f, 150.0f), // path
            new Arc2D.Float(350.0f, 150.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(550.0f, 250.0f, 550.0f, 950.0f), // path
            new Arc2D.Float(350.0f, 850.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(450.0f, 1050.0f, 350.0f, 1050.0f), // path
            new Arc2D.Float(250.0f, 850.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(250.0f, 950.0f, 250.0f, 250.0f), // path
            new Arc2D.Float(250.0f, 150.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 3
            new Line2D.Float(150.0f, 50.0f, 650.0f, 50.0f), // path
            new Arc2D.Float(550.0f, 50.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(750.0f, 150.0f, 750.0f, 150.0f), // path
            new Arc2D.Float(550.0f, 50.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(650.0f, 250.0f, 150.0f, 250.0f), // path
            new Arc2D.Float(50.0f, 50.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(50.0f, 150.0f, 50.0f, 150.0f), // path
            new Arc2D.Float(50.0f, 50.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 4
            new Line2D.Float(150.0f, 650.0f, 850.0f, 650.0f), // path
            new Arc2D.Float(750.0f, 650.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(950.0f, 750.0f, 950.0f, 750.0f), // path
            new Arc2D.Float(750.0f, 650.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(850.0f, 850.0f, 150.0f, 850.0f), // path
            new Arc2D.Float(50.0f, 650.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(50.0f, 750.0f, 50.0f, 750.0f), // path
            new Arc2D.Float(50.0f, 650.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 5
            new Line2D.Float(150.0f, 950.0f, 750.0f, 950.0f), // path
            new Arc2D.Float(650.0f, 950.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(850.0f, 1050.0f, 850.0f, 1050.0f), // path
            new Arc2D.Float(650.0f, 950.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(750.0f, 1150.0f, 150.0f, 1150.0f), // path
            new Arc2D.Float(50.0f, 950.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(50.0f, 1050.0f, 50.0f, 1050.0f), // path
            new Arc2D.Float(50.0f, 950.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 6
            new Line2D.Float(150.0f, 1250.0f, 850.0f, 1250.0f), // path
            new Arc2D.Float(750.0f, 1250.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(950.0f, 1350.0f, 950.0f, 1350.0f), // path
            new Arc2D.Float(750.0f, 1250.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(850.0f, 1450.0f, 150.0f, 1450.0f), // path
            new Arc2D.Float(50.0f, 1250.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(50.0f, 1350.0f, 50.0f, 1350.0f), // path
            new Arc2D.Float(50.0f, 1250.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 7
            new Arc2D.Float(1250.0f, 50.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1250.0f, 150.0f, 1250.0f, 150.0f), // path
            new Arc2D.Float(1250.0f, 50.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1350.0f, 250.0f, 1750.0f, 250.0f), // path
            new Arc2D.Float(1650.0f, 50.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1850.0f, 150.0f, 1850.0f, 150.0f), // path
            new Arc2D.Float(1650.0f, 50.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1750.0f, 50.0f, 1350.0f, 50.0f), // path
        },
        { // 8
            new Arc2D.Float(1250.0f, 350.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1250.0f, 450.0f, 1250.0f, 450.0f), // path
            new Arc2D.Float(1250.0f, 350.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1350.0f, 550.0f, 1750.0f, 550.0f), // path
            new Arc2D.Float(1650.0f, 350.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1850.0f, 450.0f, 1850.0f, 450.0f), // path
            new Arc2D.Float(1650.0f, 350.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1750.0f, 350.0f, 1350.0f, 350.0f), // path
        },
        { // 9
            new Arc2D.Float(150.0f, 450.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(150.0f, 550.0f, 150.0f, 1250.0f), // path
            new Arc2D.Float(150.0f, 1150.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(250.0f, 1350.0f, 250.0f, 1350.0f), // path
            new Arc2D.Float(150.0f, 1150.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(350.0f, 1250.0f, 350.0f, 550.0f), // path
            new Arc2D.Float(150.0f, 450.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(250.0f, 450.0f, 250.0f, 450.0f), // path
        },
        { // 10
            new Arc2D.Float(450.0f, 450.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(450.0f, 550.0f, 450.0f, 1250.0f), // path
            new Arc2D.Float(450.0f, 1150.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(550.0f, 1350.0f, 550.0f, 1350.0f), // path
            new Arc2D.Float(450.0f, 1150.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(650.0f, 1250.0f, 650.0f, 550.0f), // path
            new Arc2D.Float(450.0f, 450.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(550.0f, 450.0f, 550.0f, 450.0f), // path
        },
        { // 11
            new Arc2D.Float(950.0f, 50.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(950.0f, 150.0f, 950.0f, 550.0f), // path
            new Arc2D.Float(950.0f, 450.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1050.0f, 650.0f, 1050.0f, 650.0f), // path
            new Arc2D.Float(950.0f, 450.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1150.0f, 550.0f, 1150.0f, 150.0f), // path
            new Arc2D.Float(950.0f, 50.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1050.0f, 50.0f, 1050.0f, 50.0f), // path
        },
        { // 12
            new Arc2D.Float(750.0f, 150.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(750.0f, 250.0f, 750.0f, 850.0f), // path
            new Arc2D.Float(750.0f, 750.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(850.0f, 950.0f, 1250.0f, 950.0f), // path
            new Arc2D.Float(1150.0f, 750.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1350.0f, 850.0f, 1350.0f, 250.0f), // path
            new Arc2D.Float(1150.0f, 150.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1250.0f, 150.0f, 850.0f, 150.0f), // path
        },
        { // 13
            new Arc2D.Float(1450.0f, 150.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1450.0f, 250.0f, 1450.0f, 550.0f), // path
            new Arc2D.Float(1450.0f, 450.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1550.0f, 650.0f, 1550.0f, 650.0f), // path
            new Arc2D.Float(1450.0f, 450.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1650.0f, 550.0f, 1650.0f, 250.0f), // path
            new Arc2D.Float(1450.0f, 150.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1550.0f, 150.0f, 1550.0f, 150.0f), // path
        },
        { // 14
            new Arc2D.Float(1750.0f, 150.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1750.0f, 250.0f, 1750.0f, 750.0f), // path
            new Arc2D.Float(1750.0f, 650.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1850.0f, 850.0f, 1850.0f, 850.0f), // path
            new Arc2D.Float(1750.0f, 650.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1950.0f, 750.0f, 1950.0f, 250.0f), // path
            new Arc2D.Float(1750.0f, 150.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1850.0f, 150.0f, 1850.0f, 150.0f), // path
        },
        { // 15
            new Line2D.Float(1450.0f, 850.0f, 1550.0f, 850.0f), // path
            new Arc2D.Float(1450.0f, 850.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1650.0f, 950.0f, 1650.0f, 1350.0f), // path
            new Arc2D.Float(1450.0f, 1250.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1550.0f, 1450.0f, 1450.0f, 1450.0f), // path
            new Arc2D.Float(1350.0f, 1250.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1350.0f, 1350.0f, 1350.0f, 950.0f), // path
            new Arc2D.Float(1350.0f, 850.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 16
            new Line2D.Float(1650.0f, 650.0f, 1750.0f, 650.0f), // path
            new Arc2D.Float(1650.0f, 650.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1850.0f, 750.0f, 1850.0f, 1250.0f), // path
            new Arc2D.Float(1650.0f, 1150.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1750.0f, 1350.0f, 1650.0f, 1350.0f), // path
            new Arc2D.Float(1550.0f, 1150.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1550.0f, 1250.0f, 1550.0f, 750.0f), // path
            new Arc2D.Float(1550.0f, 650.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 17
            new Arc2D.Float(650.0f, 250.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(850.0f, 250.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(950.0f, 450.0f, 1450.0f, 450.0f), // path
            new Arc2D.Float(1350.0f, 450.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1550.0f, 550.0f, 1550.0f, 650.0f), // path
            new Arc2D.Float(1350.0f, 550.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1450.0f, 750.0f, 950.0f, 750.0f), // path
            new Arc2D.Float(850.0f, 550.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(850.0f, 650.0f, 850.0f, 550.0f), // path
            new Arc2D.Float(650.0f, 450.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(650.0f, 250.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(650.0f, 250.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 18
            new Arc2D.Float(750.0f, 1050.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(750.0f, 1150.0f, 750.0f, 1250.0f), // path
            new Arc2D.Float(750.0f, 1150.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(850.0f, 1350.0f, 1350.0f, 1350.0f), // path
            new Arc2D.Float(1250.0f, 1150.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1450.0f, 1250.0f, 1450.0f, 850.0f), // path
            new Arc2D.Float(1450.0f, 750.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1550.0f, 750.0f, 1650.0f, 750.0f), // path
            new Arc2D.Float(1550.0f, 750.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1750.0f, 850.0f, 1750.0f, 950.0f), // path
            new Arc2D.Float(1550.0f, 850.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1650.0f, 1050.0f, 850.0f, 1050.0f), // path
        },
        { // 19
            new Arc2D.Float(950.0f, 850.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(950.0f, 950.0f, 950.0f, 1150.0f), // path
            new Arc2D.Float(950.0f, 1050.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(950.0f, 1050.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1150.0f, 1150.0f, 1150.0f, 950.0f), // path
            new Arc2D.Float(1150.0f, 850.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1250.0f, 850.0f, 1350.0f, 850.0f), // path
            new Arc2D.Float(1250.0f, 650.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1250.0f, 650.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1350.0f, 650.0f, 1250.0f, 650.0f), // path
            new Arc2D.Float(1150.0f, 650.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(950.0f, 650.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
        },
        { // 20
            new Arc2D.Float(1050.0f, 950.0f, 200.0f, 200.0f, 180.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1150.0f, 1150.0f, 1650.0f, 1150.0f), // path
            new Arc2D.Float(1550.0f, 950.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1750.0f, 950.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1750.0f, 950.0f, 200.0f, 200.0f, 90.0f, -90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1950.0f, 1050.0f, 1950.0f, 1350.0f), // path
            new Arc2D.Float(1750.0f, 1250.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1750.0f, 1250.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1550.0f, 1250.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1650.0f, 1250.0f, 1350.0f, 1250.0f), // path
            new Arc2D.Float(1250.0f, 1250.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1050.0f, 1250.0f, 200.0f, 200.0f, 0.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1050.0f, 1250.0f, 200.0f, 200.0f, 270.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1050.0f, 1250.0f, 200.0f, 200.0f, 180.0f, -90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1050.0f, 1050.0f, 200.0f, 200.0f, -90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1250.0f, 1150.0f, 1250.0f, 650.0f), // path
            new Arc2D.Float(1050.0f, 550.0f, 200.0f, 200.0f, 0.0f, 90.0f, Arc2D.OPEN), // arc
            new Arc2D.Float(1050.0f, 550.0f, 200.0f, 200.0f, 90.0f, 90.0f, Arc2D.OPEN), // arc
            new Line2D.Float(1050.0f, 650.0f, 1050.0f, 1050.0f), // path
        },
    };

    int[] COLORS = createColors();

    private static int[] createColors() {
        final int navy = 0x000080, brown = 0x9c6114, sage = 0x798d80, mauve = 0xa3898b, steel = 0x81939a, maroon = 0x800000, purple = 0x800080, blueViolet = 0x8a2be2, rosyBrown = 0xbc8f8f, red = 0xff0000, blue = 0x00ff, green = 0x00b200, gold = 0xffc800, magenta = 0xff00ff, teal = 0xb2b2, gray = 0x808080, silver = 0xc0c0c0, olive = 0xb2b200, pink = 0xffafaf;

        // 1,  2,  3,  4,  5,  6,  7,  8,  9,  10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
        return new int[] { navy, brown, sage, mauve, steel, maroon, purple, blueViolet, rosyBrown, red, blue, green, gold, magenta, teal, gray, 0, silver, olive, pink};
    }

}
