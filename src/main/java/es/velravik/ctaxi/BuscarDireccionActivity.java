/*
 * Empty activity with no behaviour beyond AppCompatActivity's defaults.
 */
package es.velravik.ctaxi;

import androidx.appcompat.app.AppCompatActivity;

public class BuscarDireccionActivity extends AppCompatActivity {}
