/*
 * Renders the login form and hands valid input to the caller. Blank fields are rejected locally.
 * Otherwise onLoginSubmit receives the login, the password and a completion callback. While the
 * call runs, both fields and the button are disabled and a spinner replaces the button label. The
 * callback only ends loading and shows its error text, so any navigation after a successful login
 * is up to the caller. A text button opens LegalDialog above the form.
 */
package dev.lanvafen.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.ui.legal.LegalDialog
import dev.lanvafen.ui.theme.DestructiveRed

@Composable
fun LoginScreen(
    onLoginSubmit: (String, String, (Boolean, String?) -> Unit) -> Unit
) {
    // These states use plain remember, so they last only for this composition and are not restored
    // if the activity is recreated.
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showLegal = remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("LanvaFen", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            Text("Вход в систему учета рабочего времени", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = login.value,
                onValueChange = { login.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value,
                label = { Text("Логин") },
                singleLine = true
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value,
                label = { Text("Пароль") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            errorMessage.value?.let {
                Text(it, fontSize = 12.sp, color = DestructiveRed, fontWeight = FontWeight.Medium)
            }
            Button(
                onClick = {
                    // Пустые поля отклоняются без запроса к серверу
                    if (login.value.isBlank() || password.value.isBlank()) {
                        // Input made only of spaces counts as blank. Accepted values are sent as
                        // typed, without trimming.
                        errorMessage.value = "Введите логин и пароль"
                    } else {
                        // Loading is set and the old error is cleared before the call, so even a
                        // quick failure shows its own message.
                        isLoading.value = true
                        errorMessage.value = null
                        // isLoading stays true until the caller invokes this callback, so the
                        // caller must invoke it on every outcome or the form stays disabled. The
                        // success flag passed to it is ignored.
                        onLoginSubmit(login.value, password.value) { _, error ->
                            isLoading.value = false
                            // A null error clears the message, which is how success looks on this
                            // screen.
                            errorMessage.value = error
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value
            ) {
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Войти")
                }
            }
            TextButton(onClick = { showLegal.value = true }) {
                Text("Политика конфиденциальности и условия использования", fontSize = 12.sp)
            }
        }
    }

    // The dialog is composed outside the Surface but in the same composition, and dismissing it
    // just resets showLegal.
    if (showLegal.value) {
        LegalDialog(onDismissRequest = { showLegal.value = false })
    }
}
